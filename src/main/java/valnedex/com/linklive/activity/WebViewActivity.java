/*
 * Shows a web page in an X5WebView under a toolbar title, both taken from the launching bundle.
 * Back navigation first walks the page history and closes the screen only when none is left. When
 * a data id was passed, each finished page load calls the page's loaddata function with that id
 * and the stored community id.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import valnedex.com.linklive.R;
import valnedex.com.linklive.view.X5WebView;

public class WebViewActivity extends BaseActivity implements View.OnClickListener, X5WebView.WebViewCallback {
    public static final String BUNDLE_PARAM_TITLE = "title";
    public static final String BUNDLE_PARAM_URL = "url";
    /**
     * Optional; when it is empty, no script call is made after loading.
     */
    public static final String BUNDLE_PARAM_ID = "data_id";
    private TextView mTitleTV;
    private ImageView mBackIV;
    private X5WebView mWebView;
    private String mTitle;
    private String mUrl;
    private String mId;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mTitle = bundle.getString(BUNDLE_PARAM_TITLE);
        mUrl = bundle.getString(BUNDLE_PARAM_URL);
        mId = bundle.getString(BUNDLE_PARAM_ID);
    }

    @Override
    protected void initDataIgnoreUi() {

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
        mWebView.setWebviewCallback(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(mTitle);
        mWebView.loadUrl(mUrl);
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_web_view;
    }

    @Override
    public void onBackPressed(){
        // Same rule as the toolbar back button: step back in web history before finishing the
        // activity.
        if(mWebView.canGoBack()){
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.toolbar_back:
                if(mWebView.canGoBack()){
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onJsData(X5WebView.JsData data) {

    }

    @Override
    public void onPageStart() {

    }

    @Override
    public void onPageFinished() {
        if (!TextUtils.isEmpty(mId)) {
            // Read with an empty default, so without a stored value the page receives an empty
            // communityId.
            String communityId = mPreferencesManager.get("commnunity_id", "");
            // Builds a single-quoted JSON string literal; for example, id 42 and community 7 give
            // loaddata('{"id":"42", "communityId":"7"} ').
            String param = "'{\"id\":\"" + mId + "\", \"communityId\":\"" + communityId + "\"} '";
            mWebView.loadUrl("javascript:loaddata(" + param + ")");
        }
        // Without a passed title, the page's own title is shown once loading finishes, and it is
        // refreshed on every later page load.
        if (TextUtils.isEmpty(mTitle)) {
            mTitleTV.setText(mWebView.getTitle());
        }
    }
}
