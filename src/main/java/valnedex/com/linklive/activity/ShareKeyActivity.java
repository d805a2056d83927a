/*
 * A screen for sharing a key to a room with another person by telephone number. It takes a list of
 * keys and a selected position from the starting bundle. The address, inviter name, invitee name
 * and telephone fields are filled by child activities, whose results come back through
 * onActivityResult keyed by request code. A radio group picks a validity period; only the custom
 * choice reveals start and end date fields, which are edited with a date picker limited to today
 * or later. Confirm checks the inputs, then requestShareKey posts them off the UI thread. On
 * success it opens the shared-key list and closes this screen.
 */
package valnedex.com.linklive.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.CalendarUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.MobileUtil;

public class ShareKeyActivity extends BaseActivity implements View.OnClickListener {

    public static final String BUNDLE_LIST = "list";
    public static final String BUNDLE_POSITION = "position";

    /**
     * Request codes for startActivityForResult; the edit codes are also passed to
     * CommonEditActivity as its "code" extra.
     */
    private static final int EDIT_MY_NAME_CODE = 2;
    private static final int EDIT_SHARE_NAME_CODE = 3;
    private static final int EDIT_SHARE_TELEPHONE_CODE = 4;
    private static final int ITEM_SELECT_CODE = 1;

    /**
     * Index into mKeyList of the key being shared; it changes only through the address picker
     * result.
     */
    private int mSelectIndex;
    private ImageView mBackIV;
    private LinearLayout mCustomTimeLL;
    private TextView mCardTV;
    private TextView mMyNameTV;
    private TextView mShareAddressTV;
    private TextView mShareNameTV;
    private TextView mShareTelephoneTV;
    private TextView mShareTelephoneTextTV;
    private TextView mTitleTV;
    private EditText mStartET;
    private EditText mEndET;
    private ShadowView mCardView;
    private ArrayList<Key> mKeyList;
    private Calendar mCalendarToday;
    private RadioGroup mRadioGroup;
    private RelativeLayout mMyNameRL;
    private RelativeLayout mShareAddressRL;
    private RelativeLayout mShareNameRL;
    private RelativeLayout mShareTelephoneRL;
    /**
     * One of the DateType constants; it is sent as the "dateType" request parameter.
     */
    @DateType
    private int mDateType;
    private AVLoadingIndicatorView mLoadingAvi;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        // The bundle list is copied into a fresh ArrayList, because it is later put into an Intent
        // as a Serializable extra for the address picker.
        mKeyList = new ArrayList<>();
        final List list = (List) bundle.get(BUNDLE_LIST);
        // An empty list calls finish(); the list and position are still stored below.
        if (list.isEmpty()) {
            finish();
        }
        mKeyList.addAll(list);
        // Defaults to the first key when no position is given.
        mSelectIndex = bundle.getInt(BUNDLE_POSITION, 0);
    }

    @Override
    protected void initDataIgnoreUi() {
        mCalendarToday = Calendar.getInstance();
        // Start from one month, so a request sent without touching the radio group uses that
        // period.
        mDateType = DateType.ONE_MONTH;
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mCardTV = fvb(R.id.text_view);
        mCardView = fvb(R.id.card_view);
        mRadioGroup = fvb(R.id.radio_group);
        mShareAddressTV = fvb(R.id.tv_share_address);
        mMyNameTV = fvb(R.id.tv_my_name);
        mShareNameTV = fvb(R.id.tv_share_name);
        mShareTelephoneTV = fvb(R.id.tv_share_telephone);
        mShareTelephoneTextTV = fvb(R.id.tv_share_telephone_text);
        mShareAddressRL = fvb(R.id.rl_address);
        mMyNameRL = fvb(R.id.rl_my_name);
        mShareNameRL = fvb(R.id.rl_share_name);
        mShareTelephoneRL = fvb(R.id.rl_share_telephone);
        mStartET = fvb(R.id.edit_text_start);
        mEndET = fvb(R.id.edit_text_end);
        mCustomTimeLL = fvb(R.id.ll_custom_time);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mCardView.setOnClickListener(this);
        mShareAddressRL.setOnClickListener(this);
        mMyNameRL.setOnClickListener(this);
        mShareNameRL.setOnClickListener(this);
        mShareTelephoneRL.setOnClickListener(this);
        // Highlight the character at index 8 of the hint text in red
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mShareTelephoneTextTV.getText());
        // Overriding updateDrawState without calling super applies only the red colour, not the
        // link underline, and the empty onClick does nothing when tapped.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {

            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                textPaint.setColor(Color.parseColor("#ff1f43"));
            }
        }, 8, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mShareTelephoneTextTV.setText(spannableStringBuilder);
        mStartET.setOnClickListener(this);
        mEndET.setOnClickListener(this);
        // Every change hides the custom date fields first; only the custom choice shows them
        // again, so switching away from it hides them.
        mRadioGroup.setOnCheckedChangeListener((RadioGroup radioGroup, @IdRes int id) -> {
            mCustomTimeLL.setVisibility(View.GONE);
            switch (id) {
                case R.id.radio_button_0:
                    mDateType = DateType.ONE_MONTH;
                    break;
                case R.id.radio_button_1:
                    mDateType = DateType.THREE_MONTH;
                    break;
                case R.id.radio_button_2:
                    mDateType = DateType.SIX_MONTH;
                    break;
                case R.id.radio_button_3:
                    mDateType = DateType.ONE_YEAR;
                    break;
                case R.id.radio_button_4:
                    mDateType = DateType.CASUAL;
                    mCustomTimeLL.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.share_key_title);
        mCardTV.setText(R.string.app_confirm);
        final String nickName = mPreferencesManager.get("nick_name", "");
        mMyNameTV.setText(nickName);
        final int year = mCalendarToday.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 for display.
        final int month = mCalendarToday.get(Calendar.MONTH) + 1;
        int nextYear = year;
        int nextMonth = month + 1;
        // December rolls over: month 12 gives nextMonth 13, so the year goes up by one and the
        // month becomes 1.
        if (nextMonth > 12) {
            nextYear += 1;
            nextMonth = 1;
        }
        final int day = mCalendarToday.get(Calendar.DAY_OF_MONTH);
        int maxDay = CalendarUtil.getMaxDayOfSpecialMonthYear(nextYear, nextMonth);
        // Clamps the day to the length of the next month. On the 31st of month 1, if CalendarUtil
        // reports 28 days for month 2, the end date becomes day 28 of month 2.
        int nextDay = day > maxDay ? maxDay : day;
        // Dates are written unpadded as year-month-day, e.g. month 3 day 5 as "-3-5".
        // requestShareKey appends a time to this text as it stands.
        mStartET.setText(year + "-" + month + "-" + day);
        mEndET.setText(nextYear + "-" + nextMonth + "-" + nextDay);
        // An empty list has already finished the screen: there is no key to show.
        if (!mKeyList.isEmpty()) {
            mShareAddressTV.setText(mKeyList.get(mSelectIndex).getCommunityName() + mKeyList.get(mSelectIndex).getRoomAddress());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.card_view:
                if (mSelectIndex == -1) {
                    Toast.makeText(getApplicationContext(), R.string.no_key_can_be_share, Toast.LENGTH_SHORT).show();
                    break;
                }
                final String myNameString = mMyNameTV.getText().toString();
                final String shareNameString = mShareNameTV.getText().toString();
                final String shareTelephoneString = mShareTelephoneTV.getText().toString();
                // Checks run in this order: telephone (non-empty and accepted by
                // MobileUtil.isMobileNO), then inviter name. The invitee name may be empty;
                // requestShareKey replaces it.
                if (TextUtils.isEmpty(shareTelephoneString) || !MobileUtil.isMobileNO(shareTelephoneString)) {
                    Toast.makeText(getApplicationContext(), R.string.share_key_telephone_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(myNameString)) {
                    Toast.makeText(getApplicationContext(), R.string.app_info_incomplete, Toast.LENGTH_SHORT).show();
                    break;
                }
                requestShareKey(myNameString, shareNameString, shareTelephoneString);
                break;
            case R.id.rl_address:
                if (!mKeyList.isEmpty()) {
                    // Sends the whole key list and the current position; the chosen position comes
                    // back under BUNDLE_POSITION with ITEM_SELECT_CODE.
                    final Intent intent = new Intent(this, ListSelectActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.select_share_key_address));
                    intent.putExtra(BUNDLE_LIST, mKeyList);
                    intent.putExtra(BUNDLE_POSITION, mSelectIndex);
                    startActivityForResult(intent, ITEM_SELECT_CODE);
                    break;
                }
                Toast.makeText(getApplicationContext(), R.string.no_key_can_be_share, Toast.LENGTH_SHORT).show();
                break;
            case R.id.rl_my_name:
                startEditActivityForResult("修改姓名", "请输入邀请人的姓名", EDIT_MY_NAME_CODE);
                break;
            case R.id.rl_share_name:
                startEditActivityForResult("被邀请人", "请输入被邀请人的姓名", EDIT_SHARE_NAME_CODE);
                break;
            case R.id.rl_share_telephone:
                startEditActivityForResult("电话号码", "请输入被邀请人的电话号码", EDIT_SHARE_TELEPHONE_CODE);
                break;
            case R.id.edit_text_start:
            case R.id.edit_text_end:
                // The start and end fields share one dialog. The outer click's view is captured so
                // onDateSet knows which field to write.
                final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view1, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based like Calendar.MONTH, so 1 is added to match
                        // the format used in initDataAfterUiAffairs.
                        final String dateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        if (view.getId() == R.id.edit_text_start) {
                            mStartET.setText(dateString);
                        } else {
                            mEndET.setText(dateString);
                        }
                    }
                }, mCalendarToday.get(Calendar.YEAR), mCalendarToday.get(Calendar.MONTH), mCalendarToday.get(Calendar.DAY_OF_MONTH));
                // Dates before this moment cannot be picked, so the earliest choice is today.
                dialog.getDatePicker().setMinDate(mCalendarToday.getTimeInMillis());
                dialog.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens leave every field unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case ITEM_SELECT_CODE:
                final int selectIndex = data.getIntExtra(BUNDLE_POSITION, 0);
                // Out-of-range positions are ignored, keeping the current selection and address
                // text.
                if (selectIndex >= 0 && selectIndex < mKeyList.size()) {
                    mSelectIndex = selectIndex;
                    mShareAddressTV.setText(mKeyList.get(selectIndex).getCommunityName() + mKeyList.get(selectIndex).getRoomAddress());
                }
                break;
            case EDIT_MY_NAME_CODE:
                // Edit results arrive under "content" and are shown as returned. The telephone is
                // only validated when confirm is pressed.
                final String myName = data.getStringExtra("content");
                mMyNameTV.setText(myName);
                break;
            case EDIT_SHARE_NAME_CODE:
                final String shareName = data.getStringExtra("content");
                mShareNameTV.setText(shareName);
                break;
            case EDIT_SHARE_TELEPHONE_CODE:
                final String shareTelephone = data.getStringExtra("content");
                mShareTelephoneTV.setText(shareTelephone);
                break;
        }
    }

    private void startEditActivityForResult(String title, String hint, int code) {
        final Intent intent = new Intent(this, CommonEditActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("code", code);
        // The request code doubles as the "code" extra, so one method serves all three editable
        // fields.
        startActivityForResult(intent, code);
    }

    private void requestShareKey(String accountName, String shareName, String shareTelephone) {
        // A visible loading indicator means a request is already in flight, so repeated confirm
        // taps send nothing more.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                final ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("roomId", mKeyList.get(mSelectIndex).getRoomId());
                paramBuilder.addAttribute("accountName", accountName);
                // An empty invitee name is sent as the fixed text "无" instead of an empty value.
                paramBuilder.addAttribute("shareName", TextUtils.isEmpty(shareName) ? "无" : shareName);
                paramBuilder.addAttribute("shareTelephone", shareTelephone);
                paramBuilder.addAttribute("dateType", mDateType);
                // Custom validity sends both date fields with " 00:00:00" appended, e.g. "Y-M-D
                // 00:00:00". The preset periods send only dateType.
                if (mDateType == DateType.CASUAL) {
                    final String validStartTime = mStartET.getText().toString() + " 00:00:00";
                    final String validEndTime = mEndET.getText().toString() + " 00:00:00";
                    paramBuilder.addAttribute("validStartTime", validStartTime);
                    paramBuilder.addAttribute("validEndTime", validEndTime);
                }
                final String responseString = mHttpService.post("https://api.service.example/property/key/shareKey.do", paramBuilder.toString());
                final HttpResponse response = JacksonUtil.readValue(responseString, HttpResponse.class);
                // The response is handled on the UI thread because it shows toasts and starts or
                // finishes activities.
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        Toast.makeText(getApplicationContext(), R.string.share_key_success, Toast.LENGTH_SHORT).show();
                        // After a successful share, this screen is replaced by the shared-key
                        // list.
                        startActivity(new Intent(ShareKeyActivity.this, ShareKeyListActivity.class));
                        finish();
                    } else {
                        // On failure the server's message is shown and the form stays open for
                        // another try.
                        Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This sits outside the try, so the indicator is hidden after both a handled response
            // and a logged IOException.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_share_key;
    }

    /**
     * Source-retained IntDef, so only lint checks that mDateType holds one of these five ints; at
     * runtime it is a plain int.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DateType.ONE_MONTH, DateType.THREE_MONTH, DateType.SIX_MONTH,
            DateType.ONE_YEAR, DateType.CASUAL})
    public @interface DateType {

        int ONE_MONTH = 0;
        int THREE_MONTH = 1;
        int SIX_MONTH = 2;
        int ONE_YEAR = 3;
        int CASUAL = 4;
    }
}
