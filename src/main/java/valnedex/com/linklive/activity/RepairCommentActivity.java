/*
 * Lets the user rate a finished repair as bad, middle or good and add a written comment, then
 * posts both with the report's id. The report comes from the "data" parcelable in the bundle. The
 * radio group keeps mScore and the icons in step. The send button checks for text and calls
 * requestCommentCommit, which runs the request off the UI thread and uses isProcessing to drop
 * repeat taps until an answer arrives.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.loopeer.shadow.ShadowView;

import java.io.IOException;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.RepairReport;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;

public class RepairCommentActivity extends BaseActivity implements View.OnClickListener {

    private RepairReport mRepairReport;

    //0：差评，1：中评，2：好评
    private int mScore;
    /**
     * True while a submit is running; it is set in the click path and cleared only inside
     * runOnUiThread, so both happen on the UI thread.
     */
    private boolean isProcessing;

    private TextView mTitleTV;
    private ImageView mBackIV;
    private TextView mConfirmTV;
    private ShadowView mConfirmSV;
    private RadioGroup mRadioGroup;
    private RadioButton mRadioButton0;
    private RadioButton mRadioButton1;
    private RadioButton mRadioButton2;
    private TextView mNameTV;
    private TextView mTimeTV;
    private ImageView mHeadImageIV;
    private EditText mContentET;

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_repair_comment;
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mRepairReport = bundle.getParcelable("data");
        // Without a report there is nothing to comment on, so the screen closes.
        if (mRepairReport == null) {
            finish();
        }
    }

    @Override
    protected void initDataIgnoreUi() {
        // Starts at 1, the middle rating, until the user picks another button.
        mScore = 1;
        isProcessing = false;
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mConfirmTV = fvb(R.id.text_view);
        mConfirmSV = fvb(R.id.card_view);
        mRadioGroup = fvb(R.id.radio_group);
        mRadioButton0 = fvb(R.id.radio_button_0);
        mRadioButton1 = fvb(R.id.radio_button_1);
        mRadioButton2 = fvb(R.id.radio_button_2);
        mNameTV = fvb(R.id.tv_name);
        mTimeTV = fvb(R.id.tv_complete_time);
        mHeadImageIV = fvb(R.id.iv_head_image);
        mContentET = fvb(R.id.edit_text);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.repair_comment_title);
        mConfirmTV.setText(R.string.repair_comment_confirm);
        // Fills the staff name and update time from the report parsed out of the bundle.
        mNameTV.setText(mRepairReport.getStuffName());
        mTimeTV.setText(mRepairReport.getUpdateTime());
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mConfirmSV.setOnClickListener(this);
        // Each change first resets all three buttons to their plain icons, then gives only the
        // checked one its pressed icon, so just one stays highlighted; the checked id also sets
        // mScore to 0, 1 or 2.
        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            mRadioButton0.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_bad), null, null);
            mRadioButton1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_good), null, null);
            mRadioButton2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_great), null, null);
            switch (checkedId) {
                case R.id.radio_button_0:
                    mScore = 0;
                    mRadioButton0.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_bad_pressed), null, null);
                    break;
                case R.id.radio_button_1:
                    mScore = 1;
                    mRadioButton1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_good_pressed), null, null);
                    break;
                case R.id.radio_button_2:
                    mScore = 2;
                    mRadioButton2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_great_pressed), null, null);
                    break;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.card_view:
                String content = mContentET.getText().toString();
                // Empty text is refused with a tip and nothing is sent.
                if (!TextUtils.isEmpty(content)) {
                    requestCommentCommit(content);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.repair_comment_not_empty, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 发表评论
     */
    public void requestCommentCommit(@NonNull String content) {
        // The flag is set before the task starts, so a second tap returns here instead of sending
        // the comment twice.
        if (isProcessing) return;
        isProcessing = true;
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("id", mRepairReport.getId());
                // mScore is read when the task runs, not when the button was tapped.
                paramBuilder.addAttribute("score", mScore);
                paramBuilder.addAttribute("remark", content);
                String body = mHttpService.post("https://api.linklive.example/property/maintenance/commentOrder.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                // The result is handled on the UI thread because it shows a toast, may finish the
                // screen and resets the flag the click path reads.
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        Toast.makeText(getApplicationContext(), R.string.repair_comment_success, Toast.LENGTH_SHORT).show();
                        // On success the flag stays set, so no further submit can start while the
                        // screen closes.
                        finish();
                    } else {
                        // Cleared when the server answers with failure, or can't be reached, so the
                        // user can retry. On success the screen closes instead.
                        isProcessing = false;
                        Toast.makeText(getApplicationContext(), R.string.repair_comment_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    isProcessing = false;
                    Toast.makeText(getApplicationContext(), R.string.repair_comment_failed, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
