/*
 * Asks the server for a payment page URL for the fee item passed in the bundle and shows that page
 * in an X5WebView, or closes with a toast when the request fails. The request starts once the UI
 * is ready, and the page loads on the UI thread with a fixed Referer header.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.view.X5WebView;

public class CebPayWebActivity extends BaseActivity implements
        View.OnClickListener,
        X5WebView.WebViewCallback {
    /**
     * Key under which the serialized fee item is passed; it must be present, since requestCebPay
     * reads the item without a null check.
     */
    public static final String BUNDLE_DATA = "FEE_ID";
    private ImageView mBackIV;
    private X5WebView mWebView;
    private OnlineChargeActivity.FeeItem mFeeItem;


    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_ceb_pay_web;
    }

    @Override
    protected void initDataIgnoreUi() {
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mFeeItem = (OnlineChargeActivity.FeeItem) bundle.getSerializable(BUNDLE_DATA);
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mWebView = fvb(R.id.web_view);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mWebView.setWebviewCallback(this);
        mWebView.setOnScrollChangeListener((scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The back icon fades over the first 40 dp of scrolling: with top = 120 px and scrollY
            // = 30, alpha is 90 / 120 = 0.75, and past top the icon is hidden.
            int top = DensityUtil.dip2px(getApplicationContext(), 40);
            if(scrollY > top) {
                mBackIV.setVisibility(View.INVISIBLE);
            } else {
                mBackIV.setVisibility(View.VISIBLE);
                mBackIV.setAlpha((float)(top - scrollY) / top);
            }
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        requestCebPay();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_back:
                goBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageStart() {

    }

    @Override
    public void onPageFinished() {
    }

    @Override
    public void onJsData(X5WebView.JsData jsData) {

    }

    private void loadCebWeb(String url) {
        Map<String, String> extraHeaders = new HashMap<>();
        // The payment page is requested with this Referer header, which is sent only with this
        // load.
        extraHeaders.put("Referer", "https://yaoyao.cebbank.com");
        mWebView.loadUrl(url, extraHeaders);
    }

    private void goBack() {
        finish();
    }

    private void requestCebPay() {
        // The phone number is read on the calling thread before the task starts, and an empty
        // string is sent when none is stored.
        String telephone = mPreferencesManager.get("telephone", "");
        mCoreContext.executeAsyncTask(()-> {
            try {
                ParamBuilder params = ParamBuilder.newInstance(mPreferencesManager);
                params.addAttribute("telephone", telephone);
                params.addAttribute("feeCode", mFeeItem.getCode());
                // The prepay parameter is sent only when the item's prepay value is 1; otherwise
                // it is left out.
                if(mFeeItem.getPrepay() == 1) {
                    params.addAttribute("prepay", "true");
                }
                String payBody = mHttpService.post("https://api.service.example/pay/ceb/v2/getPayUrl.do", params.toString());
                HttpResponse payResp = JacksonUtil.readValue(payBody, HttpResponse.class);
                if(payResp.isSuccess()) {
                    // The response data is taken as the page URL and loaded on the UI thread.
                    String url = String.valueOf(payResp.getData());
                    runOnUiThread(() -> loadCebWeb(url));
                } else {
                    // A rejected request shows the server's message and closes the screen, while
                    // an I/O failure below shows a generic offline message instead.
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), payResp.getMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }
}
