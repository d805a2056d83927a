/*
 * Payment method picker. Tapping the Alipay or WeChat Pay row records the choice in mPayType and
 * swaps the two indicator images. Tapping the confirm card reads that same field, reports the
 * choice to a weakly held callback and dismisses the dialog. setPayCallback has to be called
 * before confirm is tapped.
 */
package valnedex.com.linklive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.loopeer.shadow.ShadowView;

import java.lang.ref.WeakReference;

import valnedex.com.linklive.R;

public class PaySelectDialog extends Dialog implements View.OnClickListener {

    private LinearLayout mAlipayLL;
    private LinearLayout mWeChatLL;
    private TextView mConfirmTV;
    private ShadowView mConfirmSW;
    private ImageView mAlipayIndicatorIV;
    private ImageView mWeChatPayIndicatorIV;
    /**
     * Weak so the dialog does not keep the caller alive; it starts null until setPayCallback sets
     * it.
     */
    private WeakReference<ChoosePayCallback> mCallbackRF;
    /**
     * Starts as Alipay, so confirming without touching a row reports onAlipay.
     */
    @PayType
    private int mPayType = PayType.ALIPAY;

    public PaySelectDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_select_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        mConfirmTV = findViewById(R.id.text_view);
        mAlipayLL = findViewById(R.id.ll_alipay);
        mWeChatLL = findViewById(R.id.ll_wechat_pay);
        mConfirmSW = findViewById(R.id.card_view);
        mAlipayIndicatorIV = findViewById(R.id.iv_alipay_indicator);
        mWeChatPayIndicatorIV = findViewById(R.id.iv_wechat_indicator);
        // Only the button label is set here; the indicator images keep what the layout gives them
        // until a row is tapped.
        mConfirmTV.setText(R.string.dialog_confirm);
        mAlipayLL.setOnClickListener(this);
        mWeChatLL.setOnClickListener(this);
        mConfirmSW.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_alipay:
                this.mPayType = PayType.ALIPAY;
                // Both indicators are set on every tap, so exactly one shows as selected.
                mAlipayIndicatorIV.setImageResource(R.mipmap.pay_item_select);
                mWeChatPayIndicatorIV.setImageResource(R.mipmap.pay_item_not_select);
                break;
            case R.id.ll_wechat_pay:
                this.mPayType = PayType.WECHAT_PAY;
                mAlipayIndicatorIV.setImageResource(R.mipmap.pay_item_not_select);
                mWeChatPayIndicatorIV.setImageResource(R.mipmap.pay_item_select);
                break;
            case R.id.card_view:
                if (null != mCallbackRF.get()) {
                    // Any value other than ALIPAY counts as WeChat Pay.
                    if (mPayType == PayType.ALIPAY) {
                        mCallbackRF.get().onAlipay();
                    } else {
                        mCallbackRF.get().onWeChatPay();
                    }
                }
                // Dismiss runs even when the callback has been collected, and then the choice is
                // dropped without a call.
                this.dismiss();
                break;

        }
    }

    public void setPayCallback(ChoosePayCallback payCallback) {
        this.mCallbackRF = new WeakReference<>(payCallback);
    }

    public interface ChoosePayCallback {
        public void onAlipay();

        public void onWeChatPay();
    }

    public @interface PayType {
        public static final int ALIPAY = 0;
        public static final int WECHAT_PAY = 1;
    }
}
