/*
 * Shows the outcome of a complaint or a publish request, using the type and success flag passed in
 * the launching intent to choose the title, status icon, tip and button text. Tapping the confirm
 * area sends the moment-refresh broadcast and closes the screen, and the back icon is hidden so
 * the confirm area is the only button on screen.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;

import valnedex.com.linklive.R;

/**
 * 业主圈结果页面
 */
public class MomentResultActivity extends BaseActivity implements View.OnClickListener {

    public static final String BUNDLE_TYPE = "type";
    public static final String BUNDLE_DATA = "data";

    /**
     * Defaults to COMPLAINT, which is also what getInt returns when the type key is absent.
     */
    @ResultType
    private int mResultType = ResultType.COMPLAINT;

    private boolean isSuccess;

    private ImageView mBackIV;
    private TextView mTitleTV;
    private TextView mCompleteTV;
    private ImageView mStateIV;
    private TextView mTipTV;
    private FrameLayout mCompleteFL;


    @Override
    protected @LayoutRes
    int getLayoutResourceId() {
        return R.layout.activity_moment_result;
    }

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    protected void parseNonNullBundle(Bundle args) {
        // Missing keys read as 0 and false, so a bare bundle shows the complaint failure screen.
        mResultType = args.getInt(BUNDLE_TYPE);
        isSuccess = args.getBoolean(BUNDLE_DATA);
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mTitleTV = fvb(R.id.toolbar_title);
        mCompleteTV = fvb(R.id.text_view);
        mStateIV = fvb(R.id.iv_state);
        mTipTV = fvb(R.id.tv_tip);
        mCompleteFL = fvb(R.id.fl_confirm);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mCompleteFL.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        // The back icon is hidden, so the confirm area is the only exit button on screen.
        mBackIV.setVisibility(View.INVISIBLE);
        switch (mResultType) {
            case ResultType.COMPLAINT:
                if (isSuccess) {
                    mStateIV.setImageResource(R.mipmap.report_publish_success);
                    mTipTV.setText(R.string.moment_result_complaint_success);
                    mCompleteTV.setText(R.string.moment_result_complete);
                } else {
                    mStateIV.setImageResource(R.mipmap.report_publish_fail);
                    mTipTV.setText(R.string.moment_result_complaint_fail);
                    mCompleteTV.setText(R.string.moment_result_fail);
                }
                mTitleTV.setText(R.string.moment_result_title_complaint);
                break;
            case ResultType.PUBLISH:
                if (isSuccess) {
                    mStateIV.setImageResource(R.mipmap.report_publish_success);
                    mTipTV.setText(R.string.moment_result_publish_success);
                    mCompleteTV.setText(R.string.moment_result_complete);
                } else {
                    mStateIV.setImageResource(R.mipmap.report_publish_fail);
                    mTipTV.setText(R.string.moment_result_publish_fail);
                    mCompleteTV.setText(R.string.moment_result_fail);
                }
                mTitleTV.setText(R.string.moment_result_title_publish);
                break;
            default:
                // Any type other than the two known ones closes the screen immediately.
                finish();
        }


    }

    @Override
    public void onClick(View v) {
        // Sent on every confirm, success or failure, so listening moment lists reload before this
        // screen closes.
        sendBroadcast(new Intent("com.linklive.refreshdata.moment"));
        finish();
    }

    @IntDef({ResultType.COMPLAINT, ResultType.PUBLISH})
    public @interface ResultType {
        int COMPLAINT = 0;
        int PUBLISH = 1;
    }

}
