/*
 * Collects a text feedback message and sends it to the server. A text watcher keeps a character
 * counter up to date, and the confirm button checks the text before requestFeedbackUpload posts it
 * on a background task. On success the screen is replaced by FeedbackSuccessActivity.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used only in the counter text, such as "15/120".
	 */
	private static final int MAX_INPUT = 120;

	@LayoutRes
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void parseNonNullBundle(Bundle bundle) { /* Empty */ }


	private TextView mTitleTV;
	private ImageView mBackIV;
	private EditText mEditText;
	private TextView mCountCharactersTV;
	private TextView mConfirmTV;
	private ShadowView mConfirmCV;
	private AVLoadingIndicatorView mLoadingAvi;

	@Override
	protected void initDataIgnoreUi() {}

	@Override
	protected void viewAffairs() {
		mTitleTV = fvb(R.id.toolbar_title);
		mBackIV = fvb(R.id.toolbar_back);
		mEditText = fvb(R.id.edit_text);
		mCountCharactersTV = fvb(R.id.tv_count);
		mConfirmTV = fvb(R.id.text_view);
		mConfirmCV = fvb(R.id.card_view);
		mLoadingAvi = fvb(R.id.avi);
	}

	@Override
	protected void assembleViewClickAffairs() {
		mBackIV.setOnClickListener(this);
		mConfirmCV.setOnClickListener(this);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { /* Empty */ }

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				Log.d("############", charSequence + ",count:" + count);
				// Counts the whole current text, not the count argument, so pasting or deleting
				// several characters still shows the right total.
				mCountCharactersTV.setText(charSequence.length() + "/" + MAX_INPUT);
			}

			@Override
			public void afterTextChanged(Editable editable) { /* Empty */ }
		});
	}

	@Override
	protected void initDataAfterUiAffairs() {
		mTitleTV.setText(R.string.feedback_title);
		mConfirmTV.setText(R.string.feedback_confirm);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.toolbar_back:
				finish();
				break;

			case R.id.card_view:
				String content = mEditText.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					// Text of 1 to 9 characters gets the too-short message; 10 or more characters
					// are sent.
					if (content.length() >= 10) {
						// 上传意见反馈
						requestFeedbackUpload(content);
					} else {
						Toast.makeText(getApplicationContext(), R.string.feedback_content_less, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	private void requestFeedbackUpload(final String content) {
		// While the indicator is visible a request is running, so repeated taps do not send
		// duplicates.
		if (mLoadingAvi.isShown()) {
			return;
		}
		mLoadingAvi.smoothToShow();
		mCoreContext.executeAsyncTask(() -> {
			try {
				ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
				// The account name comes from the stored nick_name and is empty if none is stored.
				builder.addAttribute("accountName", mPreferencesManager.get("nick_name", ""));
				builder.addAttribute("content", content);
				builder.addAttribute("type", "0");
				HttpResponse httpResponseUpload = JacksonUtil.readValue(
						mHttpService.post("https://api.example/property/feedback/add.do", builder.toString()), HttpResponse.class);
				runOnUiThread(() -> {
					if (httpResponseUpload.isSuccess()) {
						startActivity(new Intent(this, FeedbackSuccessActivity.class));
						// Finishing here keeps the back button from returning to the sent form.
						finish();
					} else {
						Toast.makeText(getApplicationContext(), R.string.feedback_fail, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (IOException e) {
				// On a network error only the stack trace is printed, but the indicator below is
				// still hidden.
				e.printStackTrace();
			}
			runOnUiThread(() -> mLoadingAvi.smoothToHide());
		});
	}

}
