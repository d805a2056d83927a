/*
 * Copies three keys of the Alipay result map into read-only fields; any missing key leaves its
 * field null.
 */
package valnedex.com.linklive.alipay;

import java.util.Map;

/**
 * 支付宝的支付结果，resultStatus："9000"成功，"6001"取消，其他为失败
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    /**
     * A null map returns at once, so all three getters return null, and a null status falls under
     * the failure case.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
