/*
 * Signs the user in with a phone number and an SMS code. A text watcher on both fields enables the
 * login button only for a valid number and a six-character code. The send-code button checks the
 * number, sends the request and starts a 60-second countdown. Both requests run through
 * mCoreContext.executeAsyncTask, parse the JSON into HttpResponse, post their results back to the
 * UI thread, and use the loading indicator's visibility as a busy flag. A successful login saves
 * the token and account fields in mPreferencesManager, clears the recent-use slots, may log in to
 * the voice service, and finishes. Focus on the code field scrolls the form up 160dp, and it
 * scrolls back when focus leaves.
 */
package valnedex.com.linklive.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.doormaster.vphone.exception.DMException;
import com.doormaster.vphone.inter.DMModelCallBack;
import com.doormaster.vphone.inter.DMVPhoneModel;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.CountDownTimerUtils;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.MobileUtil;
import valnedex.com.linklive.utils.StatusBarUtil;

/**
 * 登录界面
 **/
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBackButton;
    private TextView mTipsTV;
    private TextView mSendCodeTV;
    private TextView mCardTV;
    private EditText mPassCodeET;
    private EditText mTelephoneET;
    private FrameLayout mLoginFL;
    private ScrollView mScrollView;
    /**
     * Both animators stay null until initDataAfterUiAffairs builds them, so the focus listener on
     * the code field depends on that setup having run first.
     */
    private ObjectAnimator mAnimatorIn;
    private ObjectAnimator mAnimatorOut;
    /**
     * While visible, this indicator blocks a second send-code or login request.
     */
    private AVLoadingIndicatorView mLoadingAvi;

    /**
     * Success or failure is decided only by whether e is null; the integer argument is ignored.
     */
    private DMModelCallBack.DMCallback mLoginVoipCallback = new DMModelCallBack.DMCallback(){

        @Override
        public void setResult(int i, DMException e) {
            if(null == e){
                Toast.makeText(getApplicationContext(), "语音设备登陆成功", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "语音设备登陆失败", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void viewAffairs() {
        mBackButton = fvb(R.id.toolbar_back);
        mSendCodeTV = fvb(R.id.button_send_code);
        mTipsTV = fvb(R.id.tv_tips);
        mPassCodeET = fvb(R.id.edit_text_code);
        mTelephoneET = fvb(R.id.edit_text_telephone);
        mCardTV = fvb(R.id.text_view);
        mLoginFL = fvb(R.id.fl_login);
        mScrollView = fvb(R.id.scroll_view);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackButton.setOnClickListener(this);
        mLoginFL.setOnClickListener(this);
        mSendCodeTV.setOnClickListener(this);
        // Gaining focus scrolls from 0 to 160dp so the code field and button stay visible; losing
        // focus runs the reverse scroll.
        mPassCodeET.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                mAnimatorOut.start();
            }else{
                mAnimatorIn.start();
            }
        });
        // The same watcher is attached to both fields, so editing either one re-evaluates the
        // login button.
        mTelephoneET.addTextChangedListener(mTextWatch);
        mPassCodeET.addTextChangedListener(mTextWatch);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.StatusBarLightMode(this);

        // The characters from index 33 up to 41 (end exclusive) of the tip text become a link; the
        // tip text must be at least 41 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        SpannableStringBuilder style=new SpannableStringBuilder(mTipsTV.getText());
        style.setSpan(new TextClick(),33,41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTipsTV.setText(style);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        mTipsTV.setMovementMethod(LinkMovementMethod.getInstance());

        mCardTV.setText(R.string.button_login);
        // The button starts disabled; only checkTelephoneAndPassCode enables it.
        mLoginFL.setEnabled(false);

        // dip2px converts 160dp to pixels, so the scroll covers the same physical distance on any
        // screen density; each run takes 300 ms.
        mAnimatorOut = ObjectAnimator.ofInt(mScrollView, "scrollY",
                0, DensityUtil.dip2px(getApplicationContext(), 160)).setDuration(300);

        mAnimatorIn = ObjectAnimator.ofInt(mScrollView, "scrollY",
                DensityUtil.dip2px(getApplicationContext(), 160), 0).setDuration(300);
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    public void onClick(View v) {
        String passCode;
        String telephone;
        switch (v.getId()){
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.button_send_code:
                telephone = mTelephoneET.getText().toString();
                if (MobileUtil.isMobileNO(telephone)){
                    sendSms(telephone);
                    // The countdown runs for 60000 ms in 1000 ms ticks on the send button; moving
                    // focus to the code field also starts the scroll-out animation.
                    new CountDownTimerUtils(mSendCodeTV, 60000, 1000).start();
                    mPassCodeET.requestFocus();
                }else{
                    Toast.makeText(getApplicationContext(), R.string.incorrect_telephone, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fl_login:
                passCode = mPassCodeET.getText().toString();
                telephone = mTelephoneET.getText().toString();
                // The button can only be pressed once both checks have passed, but both conditions
                // are checked again here and each gets its own message.
                if (MobileUtil.isMobileNO(telephone)){
                    if (!TextUtils.isEmpty(passCode)){
                        login(telephone, passCode);
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.input_code, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.incorrect_telephone, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Opens WebViewActivity with the agreement title and page under the extras "title" and "url".
     * updateDrawState does not call super, so the link gets this colour and no underline.
     */
    private class TextClick extends ClickableSpan{
        @Override
        public void onClick(View widget) {
            String title = LoginActivity.this.getResources().getString(R.string.account_service_agreement);
            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", "https://admin.service.example/linklive/mobile/agreement.html");
            LoginActivity.this.startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(Color.parseColor("#fcc060"));
        }
    }

    /**
     * Only onTextChanged does work; it runs after every edit in either field.
     */
    private TextWatcher mTextWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkTelephoneAndPassCode();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void checkTelephoneAndPassCode(){
        String telephone = mTelephoneET.getText().toString();
        String passCode = mPassCodeET.getText().toString();

        // For example, a valid number with "123456" enables the button, and "12345" disables it
        // and restores the plain background.
        if (passCode.length() == 6 && MobileUtil.isMobileNO(telephone)){
            mLoginFL.setBackground(getResources().getDrawable(R.drawable.radius_rectangle_bg_focused));
            mLoginFL.setEnabled(true);
        }else{
            mLoginFL.setBackground(getResources().getDrawable(R.drawable.radius_rectangle_bg));
            mLoginFL.setEnabled(false);
        }
    }

    /**
     * 发送至指定的手机号
     * @param telephone 需要发送短信的手机号
     */
    private void sendSms(@NonNull String telephone){
        // A visible indicator means a request is already in progress, so the tap is ignored.
        if (mLoadingAvi.isShown()){
            return;
        }

        mLoadingAvi.smoothToShow();
        // The request runs off the UI thread; toasts and indicator changes go back through
        // runOnUiThread.
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder param = ParamBuilder.newInstance(mPreferencesManager);
                param.addAttribute("telephone", telephone);

                String resultStr = mHttpService.post("https://api.service.example/account/mobile/sendCode.do", param.toString());
                HttpResponse response = JacksonUtil.readValue(resultStr, HttpResponse.class);
                runOnUiThread(() -> {
                    if (response.isSuccess()){
                        Toast.makeText(getApplicationContext(), R.string.sms_send_success, Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.sms_send_failed, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
                // This runs whether the request succeeded or threw IOException, so the indicator
                // is hidden on both paths, after any toast posted above.
                runOnUiThread(() -> {
                    mLoadingAvi.smoothToHide();
            });
        });
    }

    private void login(@NonNull String telephone, @NonNull String passCode){
        if (mLoadingAvi.isShown()){
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder param = ParamBuilder.newInstance(mPreferencesManager);
                param.addAttribute("telephone", telephone);
                param.addAttribute("passCode", passCode);

                String resultStr = mHttpService.post("https://api.service.example/account/mobile/smsLogin.do", param.toString());
                // The top-level fields of the response are read here; the account fields stay in
                // the data field until they are converted below.
                HttpResponse response = JacksonUtil.readValue(resultStr, HttpResponse.class);
                runOnUiThread(() -> {
                    if (response.isSuccess()){
                        try {
                            // convertValue maps the generic data field onto AccountData and may
                            // throw IOException, which skips the saving steps and the finish.
                            AccountData accountData = JacksonUtil.convertValue(response.getData(), AccountData.class);
                            String accessToken = response.getAccessToken();

                            //保存账号信息
                            mPreferencesManager.put("access_token", accessToken);
                            // The whole account object is stored under account_data; the fields
                            // read most often are also stored under their own keys.
                            mPreferencesManager.writeObject("account_data", accountData);
                            mPreferencesManager.put("account_id", accountData.getId());
                            mPreferencesManager.put("telephone", accountData.getTelephone());
                            mPreferencesManager.put("nick_name", accountData.getAccount());

                            //每次登陆时清除最近使用过的数据
                            for(int i = 0; i < MainActivity.MAX_RECENT_USE_SIZE; i++){
                                // Keys run from recent_use0 up to one below
                                // MainActivity.MAX_RECENT_USE_SIZE, and each one is set to null.
                                mPreferencesManager.writeObject("recent_use" + i, null);
                            }

                            //更新头像
                            if (!TextUtils.isEmpty(accountData.getHeadImage())){
                                // This check and the two below skip empty values, so a stored
                                // icon, gender or address stays in place when the server sends an
                                // empty field.
                                mPreferencesManager.put("icon", accountData.getHeadImage());
                            }

                            //更新性别
                            if (!TextUtils.isEmpty(accountData.getGender())){
                                mPreferencesManager.put("gender", accountData.getGender());
                            }

                            //更新地址
                            if (!TextUtils.isEmpty(accountData.getRegion())){
                                mPreferencesManager.put("address", accountData.getRegion());
                            }

                            //更新语音设备
                            if (!TextUtils.isEmpty(accountData.getDeviceToken())){
                                mPreferencesManager.put("ximo_voip_token", accountData.getDeviceToken());
                                // The account id and device token are passed to the voice login
                                // with 1 as the third argument; the return code is only logged,
                                // and the outcome reaches the user through mLoginVoipCallback.
                                int iRet = DMVPhoneModel.loginVPhoneServer(accountData.getId(),
                                        accountData.getDeviceToken(), 1, getApplicationContext(),
                                        mLoginVoipCallback);
                                Logger.d(TAG, "#####################" + iRet);
                            }

                            //软键盘处于激活状态时将其关闭
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm.isActive()) {
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            }
                            // The screen closes only after all account data has been saved.
                            LoginActivity.this.finish();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // A response that is not a success shows this toast; an IOException on
                        // either level only prints a stack trace.
                        Toast.makeText(getApplicationContext(), R.string.login_fail, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The indicator is hidden on every path, success, failure or IOException, so later
            // taps are not blocked.
            runOnUiThread(() -> {
                mLoadingAvi.smoothToHide();
            });
        });
    }

    @LayoutRes
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_login;
    }
}
