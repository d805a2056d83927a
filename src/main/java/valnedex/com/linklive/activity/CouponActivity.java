/*
 * Shows the coupon screen with only a toolbar title and a back button that closes it, and has no
 * data, extras or requests.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import valnedex.com.linklive.R;

public class CouponActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTitleTV;

    private ImageView mBackIV;

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.coupon_title);
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_coupon;
    }

    @Override
    public void onClick(View v) {
        // The back icon is the only view registered here, so any click finishes the screen.
        finish();
    }
}
