/*
 * Bottom sheet offering an SMS or WeChat send choice plus cancel. Once the host sets a callback
 * and shows the dialog, a tap on either option goes to that callback, and every tap then hides the
 * dialog.
 */
package valnedex.com.linklive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import valnedex.com.linklive.R;

public class ChooseSendDialog extends Dialog implements View.OnClickListener{

    private TextView mSendFromSms;
    private TextView mSendFromWechat;
    private TextView mCancel;

    /**
     * Held weakly so the dialog does not keep the host alive; if the referent is gone, an option
     * tap only hides the dialog.
     */
    private WeakReference<ChooseCallback> mChooseCallbackRf = null;

    public ChooseSendDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_send);
        // Widens the window to the full screen width while the height wraps the layout content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        mSendFromSms = findViewById(R.id.tv_sms);
        mSendFromWechat = findViewById(R.id.tv_wechat);
        mCancel = findViewById(R.id.tv_cancel);

        mSendFromSms.setOnClickListener(this);
        mSendFromWechat.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel has no case here, so it only reaches the hide below; option clicks rely on
        // setChooseCallback having run first, since mChooseCallbackRf starts out null.
        switch (v.getId()) {
            case R.id.tv_sms:
                if (mChooseCallbackRf.get() != null) {
                    mChooseCallbackRf.get().onSmsSelect();
                }
                break;
            case R.id.tv_wechat:
                if (mChooseCallbackRf.get() != null) {
                    mChooseCallbackRf.get().onWechatSelect();
                }
                break;
        }

        // hide keeps the dialog instance so it can be shown again without being rebuilt.
        this.hide();
    }

    public void setChooseCallback(ChooseCallback chooseCallback) {
        this.mChooseCallbackRf = new WeakReference<>(chooseCallback);
    }

    public interface ChooseCallback {
        void onSmsSelect();

        void onWechatSelect();
    }

}
