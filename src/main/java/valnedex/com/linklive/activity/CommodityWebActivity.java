/*
 * Shows a shop page in an X5WebView and trades flagged JsData messages with its script. After each
 * page load it sends the commodity id, and onJsData routes the page's requests by flag: menu
 * setup, WeChat sharing, payment, jumping to OrderWebActivity, login checks and back-button
 * targets. A payment first POSTs the order id in the background, then hands the returned data to
 * Alipay or the WeChat SDK. The result arrives either through onPayResult or through the
 * "pay_result" preference read in onResume, and handlePayResult passes it to the page. mBackData
 * is set by the page and cleared on each page start; it decides whether back opens
 * OrderWebActivity or walks the web history.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import valnedex.com.linklive.R;
import valnedex.com.linklive.alipay.AlipayApi;
import valnedex.com.linklive.alipay.IPayResult;
import valnedex.com.linklive.bean.CommodityData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.dialog.PaySelectDialog;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.QiniuImageUtil;
import valnedex.com.linklive.utils.WeChatUtil;
import valnedex.com.linklive.view.X5WebView;

public class CommodityWebActivity extends BaseActivity implements View.OnClickListener,
        X5WebView.WebViewCallback, IPayResult {

    /**
     * Extras key for the CommodityData; parseNonNullBundle finishes the activity when the value is
     * missing or null.
     */
    public static final String BUNDLE_DATA = "data";

    /**
     * Toolbar menu labels, indexed by the number the page sends as the first entry of its function
     * list (flag "0"); a number outside 0..2 leaves the menu hidden.
     */
    private static final String[] FUNCTION_NAME = new String[]{"分享", "新增", "删除"};

    private ImageView mBackIV;
    private TextView mTitleTV, mMenuTV;
    private X5WebView mWebView;
    /**
     * Function codes from the page's latest flag "0" message; only element 0 is used, both to pick
     * the label and as the value sent back when the menu is tapped.
     */
    private List<String> mMenuList;
    private CommodityData mCommodityData;
    /**
     * Built with this activity, which implements IPayResult, and passed to AlipayApi.payV2 in
     * payByAlipay.
     */
    private OrderWebActivity.AlipayHandler mPayHandler;
    /**
     * Back target sent by the page as flag "6"; while non-null, back opens OrderWebActivity with
     * its value instead of stepping through web history.
     */
    private OrderWebActivity.BackData mBackData;

    @Override
    protected void initDataIgnoreUi() {
        mPayHandler = new OrderWebActivity.AlipayHandler(this);
        mMenuList = new ArrayList<>();
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mCommodityData = (CommodityData) bundle.get(BUNDLE_DATA);
        if(mCommodityData == null) {
            finish();
        }
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mMenuTV = fvb(R.id.toolbar_menu);
        mWebView = fvb(R.id.web_view);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mWebView.setWebviewCallback(this);
        mMenuTV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        setSwipeBackEnable(false);
        mWebView.loadUrl("https://admin.shop-portal.example/linklive/mobile/shop/shopInfo.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending payment result is read from the "pay_result" preference, where -1 means none;
        // it is reset after handling so the page is told only once. payByWeChat clears it to -1
        // before paying, so an older value cannot be replayed.
        int payResult = mPreferencesManager.get("pay_result", -1);
        if(payResult != -1) {
            handlePayResult(payResult);
            mPreferencesManager.put("pay_result", -1);
        }
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_commodity_web;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                goBack();
                break;
            case R.id.toolbar_menu:
                // Echoes the first function code back to the page as flag "1"; nothing is sent
                // until the page has supplied a list.
                if(!mMenuList.isEmpty()) {
                    X5WebView.JsData jsData = new X5WebView.JsData();
                    jsData.setFlag("1");
                    jsData.setData(mMenuList.get(0));
                    mWebView.appToJs(jsData);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onPageStart() {
        // A new page starts: forget the previous page's back target and hide the menu until this
        // page sends its own function list.
        mBackData = null;
        mMenuTV.setVisibility(View.GONE);
    }

    @Override
    public void onPageFinished() {
        mTitleTV.setText(mWebView.getTitle());
        // 商品ID回调
        X5WebView.JsData jsData = new X5WebView.JsData();
        jsData.setFlag("0");
        // Flag "0" gives the page the commodity id after every finished load, including
        // back/forward navigation inside the web view.
        jsData.setData(mCommodityData.getId());
        mWebView.appToJs(jsData);
    }

    @Override
    public void onJsData(X5WebView.JsData jsData) {
        // These flags number the page's requests; the flags this class sends ("0" id, "1" menu
        // tap, "2" token, "3" pay result) are a separate numbering.
        switch (jsData.getFlag()) {
            case "0": // 右上角功能列表回调
                try {
                    // Replaces the previous list; if a conversion throws partway, the entries
                    // converted before it remain.
                    mMenuList.clear();
                    @SuppressWarnings("unchecked")
                    List<Object> list = (List<Object>) jsData.getData();
                    for (Object obj : list) {
                        String function = JacksonUtil.convertValue(obj, String.class);
                        mMenuList.add(function);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // View changes are posted to the UI thread. For a list whose first entry is "1",
                // FUNCTION_NAME[1] is shown; for "3", the menu stays hidden as onPageStart left
                // it.
                runOnUiThread(() -> {
                    if(!mMenuList.isEmpty()) {
                        int flag = Integer.valueOf(mMenuList.get(0));
                        if (flag >= 0 && flag < FUNCTION_NAME.length) {
                            mMenuTV.setVisibility(View.VISIBLE);
                            mMenuTV.setText(FUNCTION_NAME[flag]);
                        }
                    }
                });
                break;
            case "1": // 分享回调
                try {
                    // A nonzero share flag posts to the WeChat timeline and zero sends to a chat
                    // session; the link carries the commodity id, and the thumbnail is the first
                    // image with a 120-size square suffix.
                    int shareFlag = JacksonUtil.convertValue(jsData.getData(), Integer.class);
                    String desc = getString(R.string.activity_commodity_web_share_description);
                    WeChatUtil.shareToWeChat(getApplicationContext(),
                            "https://admin.shop-portal.example/linklive/mobile/shop/shopShare.html?id="
                                    + mCommodityData.getId(), mCommodityData.getName(), desc,
                            "https://img.image-cdn.example/" + mCommodityData.getImage0() +
                                    QiniuImageUtil.getFixSizeSquareImageAppender(getBaseContext(), 120),
                            shareFlag != 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case "2": // 微信、支付宝支付
                try {
                    PayPackage pp = JacksonUtil.convertValue(jsData.getData(), PayPackage.class);
                    // Any pay flag other than ALIPAY goes to WeChat.
                    if (pp.getPayFlag() == PaySelectDialog.PayType.ALIPAY) {
                        payByAlipay(pp);
                    } else {
                        mPreferencesManager.put("pay_result", -1);
                        payByWeChat(pp);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case "3": // 返回回调
                // The page's data is forwarded as the "state" extra of OrderWebActivity, and this
                // screen closes.
                Intent intent = new Intent(this, OrderWebActivity.class);
                intent.putExtra("state", String.valueOf(jsData.getData()));
                startActivity(intent);
                finish();
                break;
            case "5": // 是否登录
                // With a stored token the page gets flag "2" carrying it; without one
                // LoginActivity opens and the page receives no reply.
                String token = mPreferencesManager.get("access_token", "");
                if(!TextUtils.isEmpty(token)) { // 已登录
                    X5WebView.JsData response = new X5WebView.JsData();
                    response.setFlag("2");
                    response.setData(token);
                    mWebView.appToJs(response);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case "6": // 返回按钮数据
                try {
                    mBackData = JacksonUtil.convertValue(jsData.getData(), OrderWebActivity.BackData.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onPayResult(@UnifyPayResult int payResult) {
        handlePayResult(payResult);
    }

    /**
     * Maps the result to "cancel", "fail" or "ok" under flag "3"; a value matching none of these
     * still sends flag "3" with no data. On success the web history is cleared, so back then
     * finishes or uses mBackData rather than returning to earlier pages.
     */
    private void handlePayResult(@UnifyPayResult int payResult) {
        X5WebView.JsData response = new X5WebView.JsData();
        response.setFlag("3");
        switch (payResult) {
            case UnifyPayResult.CANCEL:
                response.setData("cancel");
                break;
            case UnifyPayResult.FAIL:
                response.setData("fail");
                break;
            case UnifyPayResult.SUCCESS:
                response.setData("ok");
                mWebView.clearHistory();
                break;
        }
        mWebView.appToJs(response);
    }

    /**
     * A page-supplied back target wins; otherwise step back in the web view, and finish only when
     * there is no history left.
     */
    private void goBack() {
        if (mBackData != null) {
            Intent intent = new Intent(this, OrderWebActivity.class);
            intent.putExtra("state", String.valueOf(mBackData.getValue()));
            startActivity(intent);
            finish();
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }

    private void payByAlipay(PayPackage payPackage) {
        // The network call runs on the background executor, and only the Toast is posted to the UI
        // thread. An IOException is printed and the user sees nothing.
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("orderId", payPackage.getId());
                String httpResult = mHttpService.post("https://api.shop-portal.example/pay/alipay/payCommodityOrder.do",
                        builder.toString());
                HttpResponse response = JacksonUtil.readValue(httpResult, HttpResponse.class);
                if (response.isSuccess()) {
                    // On success the data field is the order string that AlipayApi.payV2 consumes;
                    // the result then comes back through mPayHandler.
                    String orderInfo = (String) response.getData();
                    AlipayApi.payV2(CommodityWebActivity.this, mPayHandler, orderInfo);
                } else {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                            response.getMsg(), Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private void payByWeChat(PayPackage payPackage) {
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("orderId", payPackage.getId());
                String httpResult = mHttpService.post("https://api.shop-portal.example/pay/wxpay/payCommodityOrder.do",
                        builder.toString());
                HttpResponse response = JacksonUtil.readValue(httpResult, HttpResponse.class);
                if (response.isSuccess()) {
                    //noinspection unchecked
                    Map<String, String> map = JacksonUtil.convertValue(response.getData(), Map.class);
                    JSONObject jsonObject = new JSONObject(map);
                    PayReq request = new PayReq();
                    request.appId = jsonObject.getString("appid");
                    request.partnerId = jsonObject.getString("partnerid");
                    request.prepayId = jsonObject.getString("prepayid");
                    request.nonceStr = jsonObject.getString("noncestr");
                    request.timeStamp = jsonObject.getString("timestamp");
                    request.packageValue = jsonObject.getString("package");
                    request.sign = jsonObject.getString("sign");
                    request.extData = "app data";
                    WeChatUtil.wxPayReq(getApplicationContext(), request);
                } else {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                            response.getMsg(), Toast.LENGTH_SHORT).show());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * JSON body of the page's flag "2" message: the order id to pay and the payment type.
     */
    public static class PayPackage {

        private String id;
        private Integer payFlag;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Integer getPayFlag() {
            return payFlag;
        }

        public void setPayFlag(Integer payFlag) {
            this.payFlag = payFlag;
        }
    }
}
