/*
 * Confirmation screen opened after a successful join: it sets its title, and both the back icon
 * and the action text close it.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import valnedex.com.linklive.R;

public class JoinSuccessActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mBackIV;
    private TextView mTitleTV;
    private TextView mActionTV;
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
        mActionTV = fvb(R.id.tv_action);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mActionTV.setOnClickListener(this);
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.activity_join_success_title);

    }

    @Override
    public void onClick(View v) {
        // Both registered views land here, so no id check is needed; either one simply closes the
        // screen.
        finish();
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_join_success;
    }
}
