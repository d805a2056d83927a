/*
 * Builds a licence plate one character at a time from a custom on-screen keyboard, then submits it
 * to the server as a new vehicle. A province keyboard fills the first slot, and a letter and digit
 * keyboard fills the rest. The two type buttons set how many slots count toward a full plate and
 * whether the eighth slot is shown. The shared cursor mCurrentEditText and the limit mMaxNum are
 * read and changed only by the keyboard listener and the type buttons. On Enter, a full plate is
 * posted on a background task, and the result is shown back on the UI thread.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.lang.reflect.Method;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;

/**
 * Title: NewVehicleActivity
 * Description:新增车辆管理
 */
public class NewVehicleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds 34 province abbreviations. The code of a province key selects its entry, which is
     * written into slot 0.
     */
    private static final String[] PROVINCE_SHORT = new String[] {"京","津","冀","鲁","晋","蒙","辽","吉","黑","沪","苏","浙","皖",
           "闽","赣","豫","鄂","湘","粤","桂","渝","川","贵","云","藏","陕","甘","青","琼","新","港","澳","台","宁" };

    /**
     * Holds 36 entries, digits first and then letters in keyboard row order. For example, key code
     * 10 gives "Q", which passes the letter-only check for slot 1, while codes 0 to 9 are rejected
     * there.
     */
    private static final String[] LETTER_AND_DIGIT = new String[] {"0","1","2","3","4","5","6","7","8","9","Q","W","E","R","T","Y"
         ,"U","I","O","P","A","S","D","F","G","H","J","K","L","Z","X","C","V","B","N","M"};

    /**
     * These are indexes of the last slot, not lengths. A general plate fills slots 0 to 6, which
     * is 7 characters, and an electric plate fills slots 0 to 7, which is 8 characters.
     */
    private static final int GENERAL_CAR = 6;
    private static final int ELECTRIC_CAR = 7;

    private ImageView mBackIV;

    private TextView mTitleTV;

    /**
     * Holds one single-character slot per plate position, in plate order.
     */
    private EditText[] mEdits;

    private KeyboardView mKeyboardView;

    private Keyboard provinceKeyboard,letterDigitKeyboard;

    /**
     * Slot that the next character key writes into. onKey keeps it within 0..mMaxNum when it
     * advances.
     */
    private int mCurrentEditText = 0;

    /**
     * Index of the last slot in use. Only onClick sets it, and onKey reads it both to clamp the
     * cursor and to check that the plate is complete.
     */
    private int mMaxNum = GENERAL_CAR;

    private TextView mGeneralTV, mElectricTV;

    private AVLoadingIndicatorView mLoadingAvi;

    @Override
    protected void initDataIgnoreUi() {
        // The array has to exist before viewAffairs fills it. Its length of 8 covers the longer
        // electric plate.
        this.mEdits = new EditText[8];
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mKeyboardView = fvb(R.id.key_board_view);
        mGeneralTV = fvb(R.id.tv_general);
        mElectricTV = fvb(R.id.tv_electric);
        mLoadingAvi = fvb(R.id.avi);

        // Both layouts are built once. initDataAfterUiAffairs shows the province one first, and
        // onKey swaps between them as the cursor crosses slot 0.
        provinceKeyboard = new Keyboard(mContext, R.xml.key_board_province);
        letterDigitKeyboard = new Keyboard(mContext,R.xml.key_board_letter_digit);

        mEdits[0] = fvb(R.id.edit_text_0);
        mEdits[1] = fvb(R.id.edit_text_1);
        mEdits[2] = fvb(R.id.edit_text_2);
        mEdits[3] = fvb(R.id.edit_text_3);
        mEdits[4] = fvb(R.id.edit_text_4);
        mEdits[5] = fvb(R.id.edit_text_5);
        mEdits[6] = fvb(R.id.edit_text_6);
        // 第八位仅在新能源车牌时显示
        mEdits[7] = fvb(R.id.edit_text_7);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);

        mKeyboardView.setOnKeyboardActionListener(mListener);

        mGeneralTV.setOnClickListener(this);

        mElectricTV.setOnClickListener(this);
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_new_vehicle;
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.new_vehicle_title);

        // 先显示省份简称键盘
        mKeyboardView.setKeyboard(provinceKeyboard);
        //该方法是设置键盘是否可用
        mKeyboardView.setEnabled(true);
        //设置点击键盘时，是否显示预览的窗口
        mKeyboardView.setPreviewEnabled(false);

        // Covers all 8 slots, including the hidden slot 7, so it will not bring up the system
        // keyboard after a switch to electric.
        for (int i = 0; i < mEdits.length; i++) {
            hideSoftInput(mEdits[i]);
        }
    }

    /**
     * Created as a field initializer, so it already exists when assembleViewClickAffairs registers
     * it. Delete and Enter have their own branches, and any other key code is treated as an index
     * into one of the two string tables.
     */
    private KeyboardView.OnKeyboardActionListener mListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            String plateNumber = "";
            // 删除键
            if (primaryCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                // Clears the last typed character: the slot before the cursor, or the cursor's own
                // slot when a full plate has left it on the filled last slot. Deleting back to
                // slot 0 clears the province and restores the province keyboard.
                if (mCurrentEditText > 0 && mEdits[mCurrentEditText].getText().length() == 0) {
                    mCurrentEditText--;
                }
                mEdits[mCurrentEditText].setText("");
                if (mCurrentEditText < 1) {
                    mKeyboardView.setKeyboard(provinceKeyboard);
                }
            // 完成键
            } else if (primaryCode == KeyEvent.KEYCODE_ENTER) {
                // Joins slots 0..mMaxNum. Each slot holds at most one character, so a length of
                // mMaxNum + 1 means every slot is filled. For example, a general plate with slot 6
                // empty joins to 6 characters, which shows the hint and sends nothing.
                for (int i = 0; i <= mMaxNum; i++) {
                    plateNumber = plateNumber + mEdits[i].getText().toString();
                }
                if (plateNumber.length() == mMaxNum + 1) {
                    requestAddVehicleInfo(plateNumber);
                } else {
                    Toast.makeText(getApplicationContext(),R.string.new_vehicle_complete_hint,Toast.LENGTH_SHORT).show();
                }
            } else if (mCurrentEditText == 0) {
                // primaryCode indexes PROVINCE_SHORT directly, so province key codes must lie in
                // 0..33. Letter and digit key codes index LETTER_AND_DIGIT and must lie in 0..35.
                mEdits[0].setText(PROVINCE_SHORT[primaryCode]);
                mCurrentEditText = 1;
                mKeyboardView.setKeyboard(letterDigitKeyboard);
            } else if (mCurrentEditText == 1 && !LETTER_AND_DIGIT[primaryCode].matches("[A-Z]{1}")){
                // 第二位只能是字母
                return;
            } else {
                // After the last slot is written, the cursor is clamped. For a general plate,
                // filling slot 6 moves the cursor to 7, which is pulled back to 6, so further keys
                // overwrite slot 6.
                mEdits[mCurrentEditText].setText(LETTER_AND_DIGIT[primaryCode]);
                mCurrentEditText++;
                if (mCurrentEditText > mMaxNum) {
                    mCurrentEditText = mMaxNum;
                }
            }

            // Moves focus to the slot that the next key will fill, or to slot 0 after a delete
            // back to the province.
            mEdits[mCurrentEditText].requestFocus();
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeUp() {

        }
        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.tv_general:
                // Switching type changes only mMaxNum, the visibility of slot 7 and the two button
                // styles. The cursor and the slot texts are left as they are, and a general
                // plate's completeness check ignores whatever is in slot 7.
                mEdits[7].setVisibility(View.GONE);
                mGeneralTV.setTextColor(Color.parseColor("#ffffff"));
                mGeneralTV.setBackgroundResource(R.drawable.radius_rectangle_bg_focused);
                mElectricTV.setBackgroundColor(Color.parseColor("#ffffff"));
                mElectricTV.setTextColor(Color.parseColor("#999999"));
                mMaxNum = GENERAL_CAR;
                break;
            case R.id.tv_electric:
                mEdits[7].setVisibility(View.VISIBLE);
                mElectricTV.setTextColor(Color.parseColor("#ffffff"));
                mElectricTV.setBackgroundResource(R.drawable.radius_rectangle_bg_focused);
                mGeneralTV.setBackgroundColor(Color.parseColor("#ffffff"));
                mGeneralTV.setTextColor(Color.parseColor("#999999"));
                mMaxNum = ELECTRIC_CAR;
                break;
            default:
                break;
        }
    }

    /**
     * The visible loading indicator works as the in-flight marker, so repeated Enter presses
     * during a request send nothing more.
     */
    private void requestAddVehicleInfo(final String plateNumber){
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        // The network call and the JSON parsing run off the UI thread. Toasts and finish are
        // posted back with runOnUiThread.
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                // Reads the telephone number stored in preferences, falling back to an empty
                // string.
                builder.addAttribute("telephone", mPreferencesManager.get("telephone", ""));
                builder.addAttribute("number", plateNumber);
                String result = mHttpService.post("https://api.property-service.example/property/car/save.do",
                        builder.toString());

                final HttpResponse response = JacksonUtil.readValue(result, HttpResponse.class);

                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        Toast.makeText(getApplicationContext(), R.string.new_vehicle_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.new_vehicle_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs after success, after failure and after an IOException. It is posted after the
            // result runnable, so the indicator hides after the toast is queued. On an IOException
            // only the indicator changes.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

    /**
     * 隐藏系统键盘
     */
    private void hideSoftInput(EditText editText){
        //如果版本小于等于10，这种方法隐藏系统键盘
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } else {
            // Above API 10, this calls setShowSoftInputOnFocus(false) through reflection so that
            // focusing a slot does not open the system keyboard, leaving input to the
            // KeyboardView. At API 10 and below, the keyboard is instead hidden by window token.
            // If reflection fails, the trace is printed and the slot keeps its default behaviour.
            try {//在某些Android 4.0及以上版本里面需要反射相关属性
                Class<EditText> cls = EditText.class;
                Method method;
                method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);// 如果该方法是private
                method.invoke(editText, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Class<EditText> cls = EditText.class;
                Method method;
                method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(editText, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
