/*
 * Sharing chooser with two share targets and a cancel entry. onCreate stretches the window to full
 * width and routes all three views to onClick. onClick forwards a target choice to the registered
 * ChooseCallback if it is still reachable, then hides the dialog.
 */
package valnedex.com.linklive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import valnedex.com.linklive.R;

/**
 * 选择分享到微信好友或朋友圈
 */
public class ChooseShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Held weakly so the dialog does not keep the callback's owner alive. It starts empty, so taps
     * before setChooseCallback only hide the dialog.
     */
    private WeakReference<ChooseCallback> mChooseCallbackRf = new WeakReference<>(null);

    public ChooseShareDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_share);
        // Runs after setContentView; the window takes the full width and wraps its height to the
        // content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        findViewById(R.id.tv_share_friend).setOnClickListener(this);
        findViewById(R.id.tv_share_moment).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The callback may have been collected. Cancel, and any tap with no callback, fall through
        // to hide.
        ChooseCallback callback = mChooseCallbackRf.get();
        if (callback != null) {
            if (v.getId() == R.id.tv_share_friend) {
                callback.onShareFriend();
            } else if (v.getId() == R.id.tv_share_moment) {
                callback.onShareMoment();
            }
        }
        // 与ChooseSendDialog相同，隐藏后可以再次显示
        this.hide();
    }

    public void setChooseCallback(ChooseCallback chooseCallback) {
        this.mChooseCallbackRf = new WeakReference<>(chooseCallback);
    }

    public interface ChooseCallback {
        void onShareFriend();

        void onShareMoment();
    }
}
