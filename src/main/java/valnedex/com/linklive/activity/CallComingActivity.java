/*
 * Incoming call screen that lets the user answer or refuse a call through DMVPhoneModel. Camera
 * and vibrate permissions are asked for as soon as the screen starts; if they are denied the call
 * is refused and the screen closes. A face snapshot URL left in preferences under "capture_image"
 * is shown once and then cleared. Answering runs on a background task while the video call screen
 * is opened.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.doormaster.vphone.inter.DMVPhoneModel;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.view.AutoLoadImageView;

/**
 * 来电接听或拒绝
 */
public class CallComingActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

	/**
	 * Requested together under one request code, so a denial of either one reaches
	 * onPermissionsDenied.
	 */
	private static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.VIBRATE};

	private Button mDeclineBtn;
	private Button mAnswerBtn;

	private AutoLoadImageView mCaptureIV;

	@Override
	protected
	@LayoutRes
	int getLayoutResourceId() {
		return R.layout.activity_call_coming;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the result to EasyPermissions, which calls the granted, denied and rationale
		// callbacks below.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * EasyPermissions runs this method again once every permission asked for under this request
	 * code has been granted.
	 */
	@AfterPermissionGranted(PermissionConst.CAMERA_VIBRATE)
	private void askPermissions() {
		if (!hasRequiredPermissions()) {
			EasyPermissions.requestPermissions(this, getString(R.string.app_rational_message), PermissionConst.CAMERA_VIBRATE, REQUIRED_PERMISSIONS);
		}
	}

	private boolean hasRequiredPermissions() {
		return EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		Logger.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		Logger.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
		// Without the camera the call can't be answered: it is refused before the screen closes.
		DMVPhoneModel.refuseCall();
		finish();
	}

	@Override
	public void onRationaleAccepted(int requestCode) {
		Logger.d(TAG, "onRationaleAccepted:" + requestCode);
	}

	@Override
	public void onRationaleDenied(int requestCode) {
		Logger.d(TAG, "onRationaleDenied:" + requestCode);
	}

	@Override
	protected void initDataIgnoreUi() {
		askPermissions();
	}

	@Override
	protected void viewAffairs() {
		this.mDeclineBtn = fvb(R.id.btn_left);
		this.mAnswerBtn = fvb(R.id.btn_right);
		this.mCaptureIV = fvb(R.id.iv_face_snapshot);
	}

	@Override
	protected void assembleViewClickAffairs() {
		this.mDeclineBtn.setOnClickListener(this);
		this.mAnswerBtn.setOnClickListener(this);
	}

	@Override
	protected void initDataAfterUiAffairs() {
		// The snapshot URL is cleared right after use, so a later call without a fresh snapshot
		// shows none rather than an old one.
		String imageUrl = mPreferencesManager.get("capture_image", "");
		if (!TextUtils.isEmpty(imageUrl)) {
			this.mCaptureIV.setImageUrl(imageUrl);
			mPreferencesManager.put("capture_image", "");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left: // decline
				DMVPhoneModel.refuseCall();
				finish();
				break;
			case R.id.btn_right:// answer
				// answerCall and finish run on a background task, while the video call screen is
				// started right away without waiting for them.
				mCoreContext.executeAsyncBackgroundTask(() -> {
					DMVPhoneModel.answerCall();
					finish();
				});
				startActivity(new Intent(this, VideoCallActivity.class));
				break;
			default:
				break;
		}
	}
}
