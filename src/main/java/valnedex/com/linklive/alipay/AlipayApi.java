/*
 * Wraps one blocking Alipay SDK call and turns its raw result map into a Handler message, leaving
 * parsing to PayResult.
 */
package valnedex.com.linklive.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付，需在子线程调用；结果以what为1、obj为结果Map的消息交给handler
 */
public final class AlipayApi {

    public static final int SDK_PAY_FLAG = 1;

    private AlipayApi() {
    }

    /**
     * The true flag asks the SDK to show its loading UI; the map in message.obj can be read with
     * PayResult.
     */
    public static void payV2(Activity activity, Handler handler, String orderInfo) {
        Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
        Message message = handler.obtainMessage(SDK_PAY_FLAG, result);
        handler.sendMessage(message);
    }
}
