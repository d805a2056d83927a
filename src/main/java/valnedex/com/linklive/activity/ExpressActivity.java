/*
 * Lets the user type or scan a parcel code and then opens ExpressDetailActivity with that code.
 * The code comes either from the text field when Enter is released, or from CaptureActivity's
 * result under the "data" extra. Both paths go through startExpressDetailActivity, which first
 * writes the code into the field and then starts the detail screen after a delay. On start the
 * screen only shows a toast when the network is down; it does not block input.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import valnedex.com.linklive.R;
import valnedex.com.linklive.utils.NetworkUtil;

/**
 * desc : 快递放箱
 */ 
public class ExpressActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that ties the CaptureActivity result back to onActivityResult.
     */
    private static final int QR_SCAN_CODE = 10;
    private TextView mTitleTV;
    private ImageView mBackIV;
    private ImageView mScanIV;
    private EditText mEditText;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void initDataIgnoreUi() {
        // Being offline only produces a toast; the screen stays usable and later requests still go
        // ahead.
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mScanIV = fvb(R.id.iv_scan);
        mEditText = fvb(R.id.edit_text_number);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mScanIV.setOnClickListener(this);
        mEditText.setOnKeyListener((view, keyCode, event) -> {
            // Only the Enter release triggers the jump, so the key-down of the same press does not
            // start the detail screen a second time. Returning true consumes the event; every
            // other key returns false and is handled normally.
            if ((KeyEvent.KEYCODE_ENTER == keyCode)
                    && (KeyEvent.ACTION_UP == event.getAction())) {
                startExpressDetailActivity(mEditText.getText().toString(), 0);
                return true;
            } else {
                return false;
            }
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.express_title);
        // Puts focus in the field so typed input and the Enter key go to it straight away.
        mEditText.requestFocus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.iv_scan:
                startActivityForResult(new Intent(this, CaptureActivity.class), QR_SCAN_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are needed, so a cancelled scan or a result for another request is ignored.
        // A scanned code waits 500 ms before the jump, while a typed one waits 0 ms.
        if (RESULT_OK == resultCode && QR_SCAN_CODE == requestCode) {
            startExpressDetailActivity(
                    data.getStringExtra("data"), 500);
        }
    }

    /**
     * 提交后，延迟跳转
     * @param code 条码
     * @param delayMillis 延迟时间
     */
    private void startExpressDetailActivity(@NonNull String code, int delayMillis) {
        // Writes the code into the field before the delayed start, so a scanned code is visible
        // during the delay; the same string is sent under BUNDLE_DATA.
        mEditText.setText(code);
        mCoreContext.postTaskAsDelayed(() -> {
            Intent start = new Intent(this, ExpressDetailActivity.class);
            start.putExtra(ExpressDetailActivity.BUNDLE_DATA, code);
            startActivity(start);
        }, delayMillis);
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_express;
    }

}
