/*
 * Receives payment responses from the WeChat open SDK, maps the response code to one of the app's
 * unified pay results, stores it under "pay_result" in preferences and then finishes. Both
 * onCreate and onNewIntent pass the incoming intent to the SDK, which calls onResp on this
 * activity.
 */
package valnedex.com.linklive.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import valnedex.com.linklive.alipay.IPayResult;
import valnedex.com.linklive.constant.DomainConst;
import valnedex.com.linklive.core.preference.PreferencesManager;

/**
 * 微信支付结果回调，把结果写入"pay_result"，由发起支付的界面在onResume中读取
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, DomainConst.APP_ID);
        mApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when the running activity is
        // reused.
        setIntent(intent);
        mApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are stored; any other response type just closes the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int result;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                result = IPayResult.UnifyPayResult.SUCCESS;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                result = IPayResult.UnifyPayResult.CANCEL;
            } else {
                // Every code other than OK and user cancel is recorded as a failure.
                result = IPayResult.UnifyPayResult.FAIL;
            }
            PreferencesManager.getInstance(this).put("pay_result", result);
        }
        finish();
    }
}
