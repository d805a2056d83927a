/*
 * Lets the user type one text value and returns it to the caller. The caller passes a hint and a
 * title as extras, and the screen closes at once if both are empty. Saving non-empty text hides
 * the keyboard and returns it under BUNDLE_CONTENT with RESULT_OK. Saving empty text shows a tip
 * and stays open, and the toolbar back closes without setting a result.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.loopeer.shadow.ShadowView;

import valnedex.com.linklive.R;

public class CommonEditActivity extends BaseActivity implements View.OnClickListener {

    public static final String BUNDLE_CODE = "code";
    /**
     * Key of the extra that carries the typed text back to the caller.
     */
    public static final String BUNDLE_CONTENT = "content";
    public static final String BUNDLE_HINT = "hint";
    public static final String BUNDLE_TITLE = "title";

    private String mHint, mTitle;
    private EditText mEditText;
    private ShadowView mConfirmCV;
    private ImageView mBackIV;
    private TextView mTitleTV, mConfirmTV;

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mHint = bundle.getString(BUNDLE_HINT);
        mTitle = bundle.getString(BUNDLE_TITLE);
        // Only both being empty closes the screen; a hint alone or a title alone is enough.
        if (TextUtils.isEmpty(mHint) && TextUtils.isEmpty(mTitle)) {
            finish();
        }
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mTitleTV = fvb(R.id.toolbar_title);
        mEditText = fvb(R.id.edit_text);
        mConfirmTV = fvb(R.id.text_view);
        mConfirmCV = fvb(R.id.card_view);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mConfirmCV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mConfirmTV.setText(R.string.app_save);
        mEditText.setHint(mHint);
        mTitleTV.setText(mTitle);
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_common_edit;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.card_view:
                String content = mEditText.getText().toString();
                if(!TextUtils.isEmpty(content)) {
                    // The keyboard is hidden before finishing so it does not stay up over the
                    // calling screen.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    Intent intent = new Intent();
                    intent.putExtra(BUNDLE_CONTENT, content);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.common_tips, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
