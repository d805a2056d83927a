/*
 * Shows the result of a key application from a result code given at construction. Once created, it
 * shows a success or failure icon and title, and on failure a tip chosen by the code. The single
 * hide view closes it.
 */
package valnedex.com.linklive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import valnedex.com.linklive.R;
import valnedex.com.linklive.constant.CodeConst;

public class KeyApplyDialog extends Dialog implements View.OnClickListener {

    private ImageView mStateIV;
    private TextView mStateTV;
    private TextView mTipTV;
    private TextView mHideTV;
    /**
     * Must be non-null, because onCreate calls equals on it.
     */
    private String mCode;

    public KeyApplyDialog(@NonNull Context context, int themeResId, String code) {
        super(context, themeResId);
        this.mCode = code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_apply_key);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        mStateIV = findViewById(R.id.iv_state);
        mStateTV = findViewById(R.id.tv_state);
        mTipTV = findViewById(R.id.tv_tip);
        mHideTV = findViewById(R.id.tv_hide);
        mHideTV.setOnClickListener(this::onClick);

        // Success needs an exact string match with CodeConst.CODE_OK; every other code, including
        // one not listed below, takes the failure branch.
        if (mCode.equals(CodeConst.CODE_OK)) {
            mStateIV.setImageResource(R.mipmap.report_publish_success);
            // INVISIBLE rather than GONE keeps the tip's space in the layout, so the dialog keeps
            // the same height on success.
            mTipTV.setVisibility(View.INVISIBLE);
            mStateTV.setText(getContext().getString(R.string.apply_key_success));
        } else {
            mStateIV.setImageResource(R.mipmap.report_publish_fail);
            mTipTV.setVisibility(View.VISIBLE);
            mStateTV.setText(getContext().getString(R.string.apply_key_fail));

            // Default failure tip; only "0005" and "0009" replace it with their own texts, so a
            // code such as "0007" keeps this one.
            String tip = getContext().getString(R.string.apply_key_fail_3);
            if (mCode.equals("0005")) {
                tip = getContext().getString(R.string.apply_key_fail_1);
            } else if (mCode.equals("0009")) {
                tip = getContext().getString(R.string.apply_key_fail_2);
            }
            mTipTV.setText(tip);

        }

    }

    @Override
    public void onClick(View v) {
        this.hide();
    }
}
