/*
 * Declares the pay-outcome callback and a source-only int annotation that limits its argument to
 * three constants.
 */
package valnedex.com.linklive.alipay;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 统一的支付结果，也是"pay_result"中保存的值
 */
public interface IPayResult {

    void onPayResult(@UnifyPayResult int result);

    /**
     * Retention is SOURCE, so lint checks the allowed values at compile time and nothing remains
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UnifyPayResult.SUCCESS, UnifyPayResult.FAIL, UnifyPayResult.CANCEL})
    @interface UnifyPayResult {
        int SUCCESS = 0;
        int FAIL = 1;
        int CANCEL = 2;
    }
}
