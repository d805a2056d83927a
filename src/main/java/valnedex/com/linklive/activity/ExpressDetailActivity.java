/*
 * Looks up a parcel by the code passed under BUNDLE_DATA and shows either its card or an empty
 * state. parseNonNullBundle stores the code and initDataIgnoreUi seeds a blank Express.
 * initDataAfterUiAffairs then starts requestExpressList, which needs the bound views. The request
 * posts the code to queryList.do on a background task and uses only the first item of the returned
 * list. Every view change is sent back through runOnUiThread.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.Express;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;

/**
 * desc : 放箱完成
 */ 
public class ExpressDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key shared with ExpressActivity, which puts the parcel code under it.
     */
    public static final String BUNDLE_DATA = "data";

    private TextView mTitleTV;
    private ImageView mBackIV;
    private ShadowView mShadowView;
    private LinearLayout mEmptyLL;
    private TextView mExpressNoTV;
    private Button mLocationButton;
    private AVLoadingIndicatorView mLoadingAvi;

    private String mCode;
    private Express mExpress;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mCode = bundle.getString(BUNDLE_DATA);
    }

    @Override
    protected void initDataIgnoreUi() {
        // An empty result list leaves this blank Express in place, and the id check in
        // requestExpressList then decides between the card and the empty view.
        mExpress = new Express();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mEmptyLL = fvb(R.id.ll_empty);
        mShadowView = fvb(R.id.card_view);
        mExpressNoTV = fvb(R.id.tv_express_no);
        mLocationButton = fvb(R.id.button_location);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.express_detail_title);
        requestExpressList();
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_express_detail;
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    private void requestExpressList() {
        // A visible indicator means a request is already running, so a second call returns without
        // sending another.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("code", mCode);
                HttpResponse response = JacksonUtil
                        .readValue(mHttpService.post("https://api.service.example/property/express/queryList.do",
                                paramBuilder.toString()), HttpResponse.class);
                // A non-success response only shows the timeout toast, and neither the card nor
                // the empty view becomes visible.
                if (response.isSuccess()) {
                    // 数据回显
                    List list = (List) response.getData();
                    if (!list.isEmpty()) {
                        // Only the first match is shown and later items are ignored; Jackson
                        // converts the raw list element into an Express.
                        mExpress = JacksonUtil.convertValue(list.get(0), Express.class);
                    }

                    runOnUiThread(() -> {
                        // The card appears only for an Express with a non-empty id. Its text is
                        // the default company label followed directly by the code, with no
                        // separator added here.
                        if ((null != mExpress) && !TextUtils.isEmpty(mExpress.getId())) {
                            mShadowView.setVisibility(View.VISIBLE);
                            mExpressNoTV.setText(getString(R.string.express_default_company) + mExpress.getCode());
                            mLocationButton.setText(mExpress.getAddress());
                        } else {
                            mEmptyLL.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                // A network or parse failure is only logged, and the screen then shows neither the
                // card nor the empty view.
                e.printStackTrace();
            }
            // Runs after success, after a failed response and after an IOException. The indicator
            // is hidden in each of these cases, so the guard at the top lets a later request
            // through.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

}
