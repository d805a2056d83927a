/*
 * Hosts an order web page in an X5WebView and exchanges JsData messages with it, each identified
 * by a flag string. After every page load it sends the saved access token and the current state to
 * the page. The page can update that state, reload itself with a new state, register a back
 * target, or ask for payment. Payment goes through a server call and then Alipay or WeChat, and
 * the outcome is sent back to the page with flag "3". The screen also answers the page's
 * file-upload requests with an image picker and routes back presses through the page's own
 * navigation.
 */
package valnedex.com.linklive.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import valnedex.com.linklive.R;
import valnedex.com.linklive.alipay.AlipayApi;
import valnedex.com.linklive.alipay.IPayResult;
import valnedex.com.linklive.alipay.PayResult;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.core.preference.PreferencesManager;
import valnedex.com.linklive.dialog.PaySelectDialog;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.WeChatUtil;
import valnedex.com.linklive.view.X5WebView;

public class OrderWebActivity extends BaseActivity implements View.OnClickListener, X5WebView.WebViewCallback, IPayResult {
    /**
     * Request code that marks the image picker's result in onActivityResult.
     */
    private static final int               FILE_CHOOSER_RESULT_CODE = 10000;

    private ImageView                      mBackIV;
    private TextView                       mTitleTV;
    private X5WebView                      mWebView;
    /**
     * Callback for the older single-URI file chooser. Only one of this and mUploadMessageAboveL is
     * expected per request, and each is cleared after its value is delivered.
     */
    private ValueCallback<Uri>             mUploadMessage;
    private ValueCallback<Uri[]>           mUploadMessageAboveL;

    private AlipayHandler                  mPayHandler;
    /**
     * Page state sent to the web page; it stays empty when no bundle supplies BUNDLE_STATE.
     */
    private String                         mState = "";
    /**
     * Set just before a reload so the next onPageFinished clears history, and back then cannot
     * return to pages from before the reload.
     */
    private boolean                        mClearHistory = false;
    private DataPackage                    mDataPackage;
    /**
     * Back target registered by the page with flag "6"; cleared on every page start, so it only
     * applies to the page that set it.
     */
    private BackData                       mBackData;

    public static final String BUNDLE_STATE = "state";

    @Override
    protected void parseNonNullBundle(Bundle savedBundle) {
        mState = savedBundle.getString(BUNDLE_STATE);
    }

    @Override
    protected void initDataIgnoreUi() {
        // DataPackage takes mState as it stands at this point; later changes go through setState.
        mDataPackage = new DataPackage(mPreferencesManager, mState);
        // The handler keeps only a weak reference to this activity as its result callback.
        mPayHandler = new AlipayHandler(this);
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mWebView = fvb(R.id.web_view);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        // js回调
        mWebView.setWebviewCallback(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        setSwipeBackEnable(false);
        // 加载页面
        mWebView.loadUrl("https://admin.service-host.example/linklive/mobile/shop/order.html");
        // 上传图片监听
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                mUploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mUploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> fileChooserParams, WebChromeClient.FileChooserParams filterCallback) {
                // Despite its name, this parameter is the callback that receives the chosen URIs.
                // Returning true promises that it will be answered.
                mUploadMessageAboveL = fileChooserParams;
                openImageChooserActivity();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A result stored under pay_result while the screen was away is forwarded to the page
        // once, then reset to -1 so it is not sent again on the next resume.
        int payResult = mPreferencesManager.get("pay_result", -1);
        if (payResult != -1) {
            handlePayResult(payResult);
            mPreferencesManager.put("pay_result", -1);
        }
    }

    @Override
    public void onClick(View view) {
        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadMessage == null && mUploadMessageAboveL == null) {
                return;
            }

            // A cancelled pick or a missing intent yields null, which still answers the page's
            // pending request.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            // for above L
            if (mUploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            }
            // for below L
            else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @TargetApi(21)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_RESULT_CODE && mUploadMessageAboveL != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multi-select results arrive as clip data, one URI per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
                // A data string holds a single picked URI; when present, it replaces the clip-data
                // array with a one-element array.
                if (dataString != null)
                    results = new Uri[] {Uri.parse(dataString)};
            }
            mUploadMessageAboveL.onReceiveValue(results);
            mUploadMessageAboveL = null;
        }
    }

    @Override
    public void onPageFinished() {
        // 向页面传递令牌和状态
        X5WebView.JsData jsData = new X5WebView.JsData();
        // Flag "0" sends the DataPackage with the token and current state. This runs after every
        // load, including the reloads for a state change or back target.
        jsData.setFlag("0");
        jsData.setData(mDataPackage);
        mWebView.appToJs(jsData);
        // 是否清除历史
        if (mClearHistory) {
            mClearHistory = false;
            // Clearing here, after the new page has loaded, removes the earlier entries from
            // history.
            mWebView.clearHistory();
        }

        mTitleTV.setText(mWebView.getTitle());
    }

    @Override
    public void onPageStart() {
        mBackData = null;
    }

    @Override
    public void onJsData(X5WebView.JsData jsData) {
        int flag;
        // Translates the page's flag string into a local action number. For example, "3" becomes
        // 2, a reload with new state; an unknown flag becomes -1 and does nothing.
        switch (jsData.getFlag()) {
            case "2":
                flag = 1;
                break;
            case "3":
                flag = 2;
                break;
            case "4":
                flag = 0;
                break;
            case "6":
                flag = 3;
                break;
            default:
                flag = -1;
        }

        switch (flag) {
            case 0:
                // Stores the new state without reloading; the page receives it on the next
                // onPageFinished.
                mDataPackage.setState(String.valueOf(jsData.getData()));
                break;
            case 1:
                try {
                    // 跳转支付
                    CommodityWebActivity.PayPackage pp = JacksonUtil.convertValue(jsData.getData(), CommodityWebActivity.PayPackage.class);
                    if (pp.getPayFlag() == PaySelectDialog.PayType.ALIPAY) {
                        payByAlipay(pp);
                    } else {
                        payByWeChat(pp);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // 以新状态重新加载订单页
                runOnUiThread(() -> {
                    mClearHistory = true; // 下次加载完成清空历史
                    mDataPackage.setState(String.valueOf(jsData.getData()));
                    mWebView.loadUrl("https://admin.service-host.example/linklive/mobile/shop/order.html");
                });
                break;
            case 3:
                try {
                    // A conversion failure is only logged and leaves any earlier back target in
                    // place.
                    mBackData = JacksonUtil.convertValue(jsData.getData(), BackData.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onPayResult(@UnifyPayResult int result) {
        handlePayResult(result);
    }

    /**
     * Reports a payment outcome to the page with flag "3" and the data "ok", "fail" or "cancel".
     * Any other value sends the message with no data set.
     */
    private void handlePayResult(@UnifyPayResult int result) {
        X5WebView.JsData jsData = new X5WebView.JsData();
        jsData.setFlag("3");
        // 0: 成功, 1: 失败, 2: 取消
        switch (result) {
            case UnifyPayResult.SUCCESS:
                jsData.setData("ok");
                break;
            case UnifyPayResult.FAIL:
                jsData.setData("fail");
                break;
            case UnifyPayResult.CANCEL:
                jsData.setData("cancel");
                break;
        }
        mWebView.appToJs(jsData);
    }

    private void goBack() {
        // A back target from the page wins: it becomes the new state and the order page reloads
        // with history cleared. Otherwise the WebView steps back, and the activity finishes only
        // when it has no history.
        if (mBackData != null) {
            mClearHistory = true;
            mDataPackage.setState(mBackData.getValue());
            mWebView.loadUrl("https://admin.service-host.example/linklive/mobile/shop/order.html");
        } else {
            if(mWebView.canGoBack()){
                mWebView.goBack();
            }else{
                finish();
            }
        }
    }

    private void openImageChooserActivity() {
        // Opens a system chooser for openable images; the result returns in onActivityResult under
        // FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    private void payByAlipay(CommodityWebActivity.PayPackage pp) {
        // The server returns a signed order string for this order id. payV2 starts the Alipay flow
        // from this background task, and the outcome returns as a message to mPayHandler.
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("orderId", pp.getId());
                HttpResponse httpResponse = JacksonUtil.readValue(mHttpService.post("https://api.service-host.example/pay/alipay/payCommodityOrder.do", builder.toString()), HttpResponse.class);
                if (httpResponse.isSuccess()) {
                    String signature = (String) httpResponse.getData();
                    AlipayApi.payV2(OrderWebActivity.this, mPayHandler, signature);
                } else {
                    // A refused request shows the server's message; the page is not told anything.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), httpResponse.getMsg(), Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private void payByWeChat(CommodityWebActivity.PayPackage pp) {
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("orderId", pp.getId());
                HttpResponse httpResponse = JacksonUtil.readValue(mHttpService.post("https://api.service-host.example/pay/wxpay/payCommodityOrder.do", builder.toString()), HttpResponse.class);
                if (httpResponse.isSuccess()) {
                    // The server's data is a map of WeChat pay fields, copied key by key into a
                    // PayReq. A missing key throws JSONException, which is logged, and no request
                    // is sent.
                    Map map = JacksonUtil.convertValue(httpResponse.getData(), Map.class);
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
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), httpResponse.getMsg(), Toast.LENGTH_SHORT).show());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_order_web;
    }

    /**
     * Payload of the flag "0" message. The token is read from preferences once, when the object is
     * built, while the state changes as the page reports it.
     */
    private static class DataPackage {
        private String accessToken;
        private String state;

        public DataPackage(PreferencesManager preferencesManager, String state) {
            this.accessToken = preferencesManager.get("access_token", "");
            this.state = state;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }

    /**
     * Static class with a weak reference, so a pending message does not keep the activity from
     * being collected.
     */
    public static class AlipayHandler extends Handler {
        private WeakReference<IPayResult> payCallbackRf;

        public AlipayHandler(IPayResult payCallback) {
            this.payCallbackRf = new WeakReference<>(payCallback);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only SDK_PAY_FLAG messages are handled; msg.obj carries the raw result map.
            switch (msg.what) {
                case AlipayApi.SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    X5WebView.JsData jsData = new X5WebView.JsData();
                    jsData.setFlag("3");
                    if (payCallbackRf.get() != null) {
                        // Status "9000" maps to SUCCESS and "6001" to CANCEL; any other status
                        // counts as FAIL. Nothing is reported if the activity has already been
                        // collected.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // 支付成功
                            payCallbackRf.get().onPayResult(UnifyPayResult.SUCCESS);
                        } else {
                            if (TextUtils.equals(resultStatus, "6001")) {
                                // 支付取消
                                payCallbackRf.get().onPayResult(UnifyPayResult.CANCEL);
                            } else {
                                // 支付失败
                                payCallbackRf.get().onPayResult(UnifyPayResult.FAIL);
                            }
                        }

                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Filled from a flag "6" message. value becomes the new state when the user goes back;
     * pageType is not read in this class.
     */
    public static class BackData {
        private String pageType;
        private String value;

        public String getPageType() {
            return pageType;
        }

        public void setPageType(String pageType) {
            this.pageType = pageType;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
