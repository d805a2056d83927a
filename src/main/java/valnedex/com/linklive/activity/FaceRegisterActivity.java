/*
 * Manages the user's registered face photo on the server: it fetches the stored face, captures and
 * crops a new photo, uploads it, or deletes it. A camera intent writes to one cache file and a
 * crop intent writes to a second, after which onActivityResult moves the screen into the captured
 * state. faceIdOperate runs each network operation as a background task and records the outcome in
 * mFaceState, which updateView then draws on the UI thread. Camera and vibrate permissions are
 * requested at start, and a denial closes the screen.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.loopeer.shadow.ShadowView;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import org.json.JSONArray;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.FaceId;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.utils.UUIDUtil;
import valnedex.com.linklive.view.CachedImageView;

public class FaceRegisterActivity extends BaseActivity implements View.OnClickListener,
		EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

	/**
	 * Requested together under the PermissionConst.CAMERA_VIBRATE request code.
	 */
	private static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.VIBRATE
	};

	/** 拍摄图像请求码 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 0x0;
	/** 裁剪图像请求码 */
	private static final int CROP_PHOTO_REQUEST_CODE = 0x1;

	@LayoutRes
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_face_register;
	}

	@Override
	protected void parseNonNullBundle(Bundle bundle) { /* Empty */ }

	/**
	 * EasyPermissions calls this method again once every permission under that code is granted; by
	 * then hasRequiredPermissions is true, so the second call does nothing.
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
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the result to EasyPermissions, which then calls onPermissionsGranted or
		// onPermissionsDenied and, on a full grant, askPermissions.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		Logger.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		Logger.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
		// Any denied permission closes the screen rather than leaving the capture flow reachable
		// without the camera.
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


	private TextView mTitleTV;
	private ImageView mBackIV;
	private CardView mUploadCV;
	/**
	 * Shows either a local bitmap in the CAPTURE state or a remote image URL in the EXIST state.
	 */
	private CachedImageView mCaptureIV;
	private ShadowView mConfirmCV;
	private TextView mConfirmTV;
	private ImageView mDeleteIV;
	private LinearLayout mTipsLL;
	private TextView mTipsTV;
	private AVLoadingIndicatorView mLoadingAvi;

	/**
	 * Holds the camera output URI between startCamera and the TAKE_PHOTO result, which hands it to
	 * cropPhoto.
	 */
	private Uri mPhotoUri = null;
	private Uri mPhotoOutputUri = null;
	/**
	 * Volatile because background tasks in faceIdOperate write it while click handlers and
	 * updateView read it on the UI thread.
	 */
	private volatile @FaceState int mFaceState;
	/**
	 * Holds two kinds of value: the absolute path of the cropped file in CAPTURE, or the server's
	 * faceUrl key in EXIST.
	 */
	private String mImageAbsPath;
	/**
	 * Set only by a successful LIST call; DELETE reads its id, so it must be filled before the
	 * delete button can act.
	 */
	private FaceId mFaceId;

	private UploadManager mUploadManager;
	/**
	 * With these values a file over 1 MiB goes up in 512 KiB chunks; for example, a 1.5 MiB photo
	 * is sent as 1,572,864 / 524,288 = 3 chunks.
	 */
	private Configuration config = new Configuration.Builder()
			.chunkSize(512 * 1024)        // 分片上传时，每片的大小
			.putThreshhold(1024 * 1024)   // 启用分片上传阀值
			.connectTimeout(10)           // 链接超时
			.useHttps(true)               // 是否使用https上传域名
			.responseTimeout(60)          // 服务器响应超时
			.zone(FixedZone.zone1)        // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
			.build();

	@Override
	protected void initDataIgnoreUi() {
		mUploadManager = new UploadManager(config);
		mFaceState = FaceState.EMPTY;
		// Runs before any view exists, so the permission prompt can appear as the screen opens.
		askPermissions();
	}

	@Override
	protected void viewAffairs() {
		mTitleTV = fvb(R.id.toolbar_title);
		mBackIV = fvb(R.id.toolbar_back);
		mUploadCV = fvb(R.id.card_face_upload);
		mConfirmCV = fvb(R.id.card_view);
		mCaptureIV = fvb(R.id.iv_face_upload);
		mConfirmTV = fvb(R.id.text_view);
		mDeleteIV = fvb(R.id.iv_delete);
		mTipsLL = fvb(R.id.ll_tips_1);
		mTipsTV = fvb(R.id.tv_tips_2);
		mLoadingAvi = fvb(R.id.avi);
	}

	@Override
	protected void assembleViewClickAffairs() {
		mBackIV.setOnClickListener(this);
		mUploadCV.setOnClickListener(this);
		mDeleteIV.setOnClickListener(this);
		mConfirmCV.setOnClickListener(this);
	}

	@Override
	protected void initDataAfterUiAffairs() {
		mTitleTV.setText(R.string.face_register_title);
		mConfirmTV.setText(R.string.face_upload);

		// Without a connection the stored face is never fetched, so the screen stays EMPTY.
		if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
			faceIdOperate(null, Operation.LIST);
		} else {
			Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toolbar_back:
				finish();
				break;

			case R.id.card_face_upload:
				// A tap on the photo card only starts a capture when there is nothing shown yet.
				if (mFaceState == FaceState.EMPTY) {
					startCamera();
				}
				break;

			case R.id.card_view:
				if (mFaceState == FaceState.CAPTURE) {
					// Both buttons stay disabled until the request ends; enableFaceActions or the
					// EXIST branch of updateView turns them back on.
					mConfirmCV.setEnabled(false);
					mDeleteIV.setEnabled(false);
					faceIdOperate(mImageAbsPath, Operation.ADD);
				}
				break;

			case R.id.iv_delete:
				// In EXIST the delete button removes the server copy; in CAPTURE it only drops the
				// local photo and never touches the network.
				if (mFaceState == FaceState.EXIST) {
					faceIdOperate(null, Operation.DELETE);
				} else if (mFaceState == FaceState.CAPTURE) {
					mFaceState = FaceState.EMPTY;
					updateView();
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case TAKE_PHOTO_REQUEST_CODE:
				// The crop step starts straight away with the camera's output URI.
				cropPhoto(mPhotoUri);
				break;

			case CROP_PHOTO_REQUEST_CODE:
				// Success is judged by whether the crop output file can be read, which works
				// because cropPhoto deleted any earlier copy first.
				File file = getCropOutputFile();
				if (file.canRead()) {
					mImageAbsPath = file.getAbsolutePath();
					mFaceState = FaceState.CAPTURE;
					updateView();
				} else {
					Toast.makeText(getApplicationContext(), R.string.image_not_found, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	private void updateView() {
		// Posted to the UI thread because faceIdOperate calls this from a background task.
		runOnUiThread(() -> {
			switch (mFaceState) {
				case FaceState.EMPTY:
					mCaptureIV.setImageResource(R.mipmap.face_upload_icon);
					mTipsTV.setVisibility(View.GONE);
					mTipsLL.setVisibility(View.VISIBLE);
					mDeleteIV.setVisibility(View.GONE);
					mConfirmCV.setVisibility(View.GONE);
					break;

				case FaceState.EXIST:
					if (!TextUtils.isEmpty(mImageAbsPath)) {
						StringBuilder urlBuilder = new StringBuilder();
						// The server key is appended to the image host to form the URL to load.
						urlBuilder.append("https://img.example/").append(mImageAbsPath);
						mCaptureIV.setImageUrl(urlBuilder.toString());
					}
					mTipsTV.setVisibility(View.VISIBLE);
					mTipsLL.setVisibility(View.GONE);
					mDeleteIV.setVisibility(View.VISIBLE);
					mConfirmCV.setVisibility(View.GONE);

					mConfirmCV.setEnabled(true);
					mDeleteIV.setEnabled(true);
					break;

				case FaceState.CAPTURE:
					// Decodes the full cropped file; cropPhoto requests a 190 dp square output.
					Bitmap bitmap = BitmapFactory.decodeFile(mImageAbsPath);
					mCaptureIV.setImageBitmap(bitmap);
					mTipsTV.setVisibility(View.GONE);
					mTipsLL.setVisibility(View.GONE);
					mDeleteIV.setVisibility(View.VISIBLE);
					mConfirmCV.setVisibility(View.VISIBLE);
					break;
			}
		});
	}

	private void startCamera() {
		// 创建File对象，用于存储拍照后的图片
		File outputImage = new File(getExternalCacheDir(), "image.jpg");
		try {
			if (outputImage.exists()) {
				outputImage.delete();
			}
			outputImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// From API 24 the camera app needs a content URI from FileProvider, because passing a file
		// URI to another app throws there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mPhotoUri = FileProvider.getUriForFile(this, "valnedex.com.linklive.provider", outputImage);
		} else {
			mPhotoUri = Uri.fromFile(outputImage);
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
	}

	private void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP"); //调用剪切功能
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		File outputImage = getCropOutputFile();
		// Removing the old output makes the canRead check in onActivityResult reflect only this
		// crop.
		if (outputImage.exists()) {
			outputImage.delete();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mPhotoOutputUri = FileProvider.getUriForFile(this, "valnedex.com.linklive.provider", outputImage);
			// On API 24 and later the output URI goes into ClipData as well, so the write grant
			// flag also covers it and the crop app may write there.
			intent.setClipData(ClipData.newRawUri("", mPhotoOutputUri));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			mPhotoOutputUri = Uri.fromFile(outputImage);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOutputUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// The 190 dp size becomes pixels for this device's density, and aspect 1:1 keeps the crop
		// square.
		intent.putExtra("outputX", DensityUtil.dip2px(getApplicationContext(), 190));
		intent.putExtra("outputY", DensityUtil.dip2px(getApplicationContext(), 190));
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale ", true);
		startActivityForResult(intent, CROP_PHOTO_REQUEST_CODE);
	}

	private File getCropOutputFile() {
		return new File(getExternalCacheDir(), "image_output.jpg");
	}

	private void faceIdOperate(String filePath, @Operation int operation) {
		// A visible loading indicator means another operation is running, so a second tap or call
		// is dropped; this check and smoothToShow must run on the UI thread.
		if (mLoadingAvi.isShown()) {
			return;
		}
		mLoadingAvi.smoothToShow();
		mCoreContext.executeAsyncTask(() -> {
			try {
				// One builder carries the base parameters for the whole operation; in ADD the
				// nested save request adds its own attributes to it.
				ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
				switch (operation) {
					case Operation.LIST:
						HttpResponse httpResponseList = JacksonUtil.readValue(
								mHttpService.post("https://api.example/property/face/queryList.do", builder.toString()), HttpResponse.class);
						if (httpResponseList.isSuccess()) {
							List<?> faceIdList = (List<?>) httpResponseList.getData();
							// The screen becomes EXIST only when exactly one face with a non-empty
							// faceUrl comes back; zero or several results leave the state as it
							// was.
							if (faceIdList.size() == 1) {
								mFaceId = JacksonUtil.convertValue(faceIdList.get(0), FaceId.class);
								if (!TextUtils.isEmpty(mFaceId.getFaceUrl())) {
									mFaceState = FaceState.EXIST;
									mImageAbsPath = mFaceId.getFaceUrl();
								}
							}
						}
						break;

					case Operation.ADD:
						HttpResponse httpResponseToken = JacksonUtil.readValue(
								mHttpService.get("https://api.example/property/qiniu/getToken.do?type=0"), HttpResponse.class);
						if (httpResponseToken.isSuccess()) {
							// A random UUID name keeps each upload under a new key; the token from
							// the previous request authorises the put.
							String imageName = UUIDUtil.createRandomUUID() + ".jpg";
							String token = (String) httpResponseToken.getData();
							// The completion handler runs later, after this task has already
							// reached updateView and hidden the indicator, so a success chains
							// into a second background task.
							mUploadManager.put(filePath, imageName, token, (key, info, res) -> {
								if (info.isOK()) {
									// 上传成功，请求上传FaceId的URL
									mCoreContext.executeAsyncTask(() -> {
										try {
											// The key the upload returned is saved as the face
											// address, so the LIST that follows can rebuild the
											// image URL from it.
											builder.addAttribute("registerIndex", Face2Activity.FaceIndex.CENTER);
											builder.addAttribute("faceUrl", key);
											HttpResponse httpResponseUpload = JacksonUtil.readValue(
													mHttpService.post("https://api.example/property/face/saveOrUpdate.do", builder.toString()), HttpResponse.class);
											runOnUiThread(() -> {
												if (httpResponseUpload.isSuccess()) {
													mFaceState = FaceState.EXIST;
													Toast.makeText(getApplicationContext(), R.string.image_upload_success, Toast.LENGTH_SHORT).show();
													// The saved face, with its id and address, comes back with the
													// list, which then redraws the view.
													faceIdOperate(null, Operation.LIST);
												} else {
													Toast.makeText(getApplicationContext(), R.string.image_upload_fail, Toast.LENGTH_SHORT).show();
													enableFaceActions();
												}
											});
										} catch (IOException e) {
											e.printStackTrace();
											runOnUiThread(() -> {
												Toast.makeText(getApplicationContext(), R.string.image_upload_fail, Toast.LENGTH_SHORT).show();
												enableFaceActions();
											});
										}
									});
								} else {
									Toast.makeText(getApplicationContext(), R.string.image_upload_fail, Toast.LENGTH_SHORT).show();
									Logger.d(TAG, "上传失败");
									enableFaceActions();
								}
							}, null);
						} else {
							runOnUiThread(() -> {
								Toast.makeText(getApplicationContext(), R.string.image_upload_fail, Toast.LENGTH_SHORT).show();
								enableFaceActions();
							});
						}
						break;

					case Operation.DELETE:
						// The server takes a list of ids, here holding only the one from the last
						// LIST.
						JSONArray array = new JSONArray();
						array.put(mFaceId.getId());
						builder.addAttribute("idList", array);
						HttpResponse httpResponseDelete = JacksonUtil.readValue(
								mHttpService.post("https://api.example/property/face/delete.do", builder.toString()), HttpResponse.class);
						// The state change is posted before the updateView call below, and both go
						// through the UI thread queue, so the view is redrawn as EMPTY after a
						// successful delete.
						runOnUiThread(() -> {
							if (httpResponseDelete.isSuccess()) {
								Toast.makeText(getApplicationContext(), R.string.image_delete_success, Toast.LENGTH_SHORT).show();
								mFaceState = FaceState.EMPTY;
							} else {
								Toast.makeText(getApplicationContext(), R.string.image_delete_fail, Toast.LENGTH_SHORT).show();
							}
						});
						break;
				}
				// Runs for every operation; after ADD the state is still CAPTURE, so the view
				// stays the same until the upload callbacks act.
				updateView();
			} catch (IOException e) {
				e.printStackTrace();
				// Also re-enables the buttons after a network failure in LIST or DELETE.
				runOnUiThread(this::enableFaceActions);
			}
			// Hides the indicator whether or not an IOException occurred.
			runOnUiThread(() -> mLoadingAvi.smoothToHide());
		});
	}

	/**
	 * After a failed upload the photo can be confirmed or dropped again.
	 */
	private void enableFaceActions() {
		// Undoes the disabling that onClick does before an ADD.
		mConfirmCV.setEnabled(true);
		mDeleteIV.setEnabled(true);
	}


	@Retention(RetentionPolicy.SOURCE)
	@IntDef({FaceState.EMPTY, FaceState.EXIST, FaceState.CAPTURE})
	public @interface FaceState {
		int EMPTY = 0;
		int EXIST = 1;
		int CAPTURE = 2;
	}

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({Operation.LIST, Operation.ADD, Operation.DELETE})
	public @interface Operation {
		int LIST = 0;
		int ADD = 1;
		int DELETE = 2;
	}

}
