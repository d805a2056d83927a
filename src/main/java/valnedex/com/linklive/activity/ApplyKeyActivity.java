/*
 * Screen that asks the server for a key for the phone number saved in preferences. The overridden
 * hooks look up the views, wire the back and next clicks, and show the stored number as a hint. A
 * click on the card view calls requestApplyKeys, which checks the stored number and shows the
 * loading indicator. It then posts the number on a background task and hands the parsed reply back
 * to the UI thread. Success shows a toast and closes the screen, a failure code opens
 * KeyApplyDialog, and an IOException shows a failure toast.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.dialog.KeyApplyDialog;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.MobileUtil;

public class ApplyKeyActivity extends BaseActivity implements View.OnClickListener {

    private static final String[] ID_CARD = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "x", "X"};

    private ImageView mBackIV;
    private ShadowView mNextCardView;
    private TextView mTitleTV;
    private TextView mNextStepTV;
    private EditText mIDET;
    private KeyApplyDialog mKeyApplyDialog;

    private AVLoadingIndicatorView mLoadingAvi;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_apply_key;
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mNextCardView = fvb(R.id.card_view);
        mNextStepTV = fvb(R.id.text_view);
        mIDET = fvb(R.id.edit_text);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mNextCardView.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.apply_key_title);
        mNextStepTV.setText(R.string.next_step);
        // The field is disabled and only displays the stored telephone as a hint; the request
        // below reads the number from preferences, not from this field's text.
        mIDET.setEnabled(false);
        mIDET.setHint(mPreferencesManager.get("telephone", ""));
    }

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.card_view:
                requestApplyKeys(mIDET.getText().toString());
                break;
        }
    }

    private void showAlertDialogWindow(String code) {
        // The dialog takes the code only when it is constructed, so each failure gets a new one.
        if (mKeyApplyDialog != null) {
            mKeyApplyDialog.dismiss();
        }
        mKeyApplyDialog = new KeyApplyDialog(ApplyKeyActivity.this, R.style.TransparentDialog, code);
        // The no-title feature has to be requested before the dialog is shown, so it comes right
        // after construction.
        mKeyApplyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = mKeyApplyDialog.getWindow();
        // The dialog is centred and given the popup animation before show, so it opens with both
        // applied.
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.CustomPopupWindowStyle);
        mKeyApplyDialog.show();
    }

    private void requestApplyKeys(@NonNull String idCard) {
        String telephone = mPreferencesManager.get("telephone", "");
        // An empty or malformed stored number stops here with a toast, before any indicator or
        // network call is started.
        if (TextUtils.isEmpty(telephone) || !MobileUtil.isMobileNO(telephone)) {
            Toast.makeText(getApplicationContext(), R.string.apply_key_telephone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // A visible indicator means a request is still running, so repeated taps are ignored until
        // the task hides it at its end.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("telephone", telephone);
                // The post blocks on the background thread; an IOException skips both outcome
                // branches and goes straight to the catch.
                String body = mHttpService.post("https://api.property.example/property/key/acquireKey.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                // The reply is parsed off the UI thread, but the toast, dialog and finish must run
                // on it.
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        Toast.makeText(getApplicationContext(), R.string.apply_key_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        showAlertDialogWindow(response.getCode());
                    }
                });
            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.apply_key_fail, Toast.LENGTH_SHORT).show());
                e.printStackTrace();
            }
            // This runs after the try and after the catch, so the indicator hides once the call
            // ends either way. It is posted after the result runnable, so it runs after that on
            // the UI queue.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

}
