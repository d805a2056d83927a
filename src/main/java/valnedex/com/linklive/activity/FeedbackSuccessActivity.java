/*
 * Confirms that feedback was sent and offers one way out. The toolbar back icon and the close card
 * are the only click targets, and either one finishes the screen.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.loopeer.shadow.ShadowView;

import valnedex.com.linklive.R;

public class FeedbackSuccessActivity extends BaseActivity implements View.OnClickListener {

	@LayoutRes
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_feedback_success;
	}

	@Override
	protected void parseNonNullBundle(Bundle bundle) { /* Empty */ }


	private TextView mTitleTV;
	private ImageView mBackIV;
	private TextView mCloseTV;
	private ShadowView mCloseCV;

	@Override
	protected void initDataIgnoreUi() {}

	@Override
	protected void viewAffairs() {
		mTitleTV = fvb(R.id.toolbar_title);
		mBackIV = fvb(R.id.toolbar_back);
		mCloseTV = fvb(R.id.text_view);
		mCloseCV = fvb(R.id.card_view);
	}

	@Override
	protected void assembleViewClickAffairs() {
		mBackIV.setOnClickListener(this);
		mCloseCV.setOnClickListener(this);
	}

	@Override
	protected void initDataAfterUiAffairs() {
		mTitleTV.setText(R.string.feedback_success_title);
		mCloseTV.setText(R.string.feedback_success_close);
	}

	@Override
	public void onClick(View view) {
		// No view check is needed, since both listeners registered in assembleViewClickAffairs
		// should close the screen.
		finish();
	}
}
