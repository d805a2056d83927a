/*
 * Captures face photos from a camera preview and registers each one by uploading it to Qiniu
 * storage, then saving its storage key and face position on the server. mFilePathList starts with
 * the URLs of faces already registered and acts as the shared counter: its size picks the next
 * position, the output file name and the step toggleUI shows. Each photo takes two taps of one
 * button. In preview a tap requests focus and capture, onFocused shoots, and the picture callback
 * saves the file and stops the preview; the next tap uploads it and, on success, restarts the
 * preview. Single mode updates the first given face record and then closes.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.FaceId;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.StatusBarUtil;
import valnedex.com.linklive.utils.UUIDUtil;
import valnedex.com.linklive.view.CameraPreview;

/**
 * Acts as its own focus listener and permission callback, so CameraPreview and EasyPermissions
 * call back into this same instance.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener, CameraPreview.OnFocusListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Bundle key for the list of existing FaceId records; it must be present, since
     * initDataIgnoreUi iterates the list without a null check.
     */
    public static final String FACE_ID_LIST = "face_id_list";
    /**
     * Bundle key for the single-mode flag; when it is absent the activity runs the three-photo
     * sequence.
     */
    public static final String SINGLE_MODE = "single_mode";
    private static final String TAG = CameraActivity.class.getSimpleName();
    /**
     * Both permissions are requested together, and onPermissionsDenied closes the activity when
     * any of them is refused.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
    };

    /**
     * Requests the permissions in {@link #REQUIRED_PERMISSIONS} if any of them is missing.
     */
    @AfterPermissionGranted(PermissionConst.CAMERA_VIBRATE)
    private void askPermissions() {
        // EasyPermissions calls this method again once the request code's permissions are granted,
        // so this check keeps that second call from asking again.
        if (!hasRequiredPermissions()) {
            EasyPermissions.requestPermissions(this, getString(R.string.app_rational_message),
                    PermissionConst.CAMERA_VIBRATE, REQUIRED_PERMISSIONS);
        }
    }

    private boolean hasRequiredPermissions() {
        return EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions callback. onPermissionsGranted
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * EasyPermissions callback. onPermissionsDenied
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // The screen cannot capture without these permissions, so a denial closes it.
        finish();
    }

    /**
     * EasyPermissions callback. onRationaleAccepted
     */
    @Override
    public void onRationaleAccepted(int requestCode) {
        Logger.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    /**
     * EasyPermissions callback. onRationaleDenied
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        Logger.d(TAG, "onRationaleDenied:" + requestCode);
    }

    private ImageView mTakePhotoIV;
    private ImageView mBackIV;
    private FrameLayout mPreviewFL;
    private FrameLayout mCameraFL;
    private ImageView mTurnIV;
    private ImageView mOutlineIV;
    private TextView mTipsTV;
    private LinearLayout mFaceIndicatorLL;
    private ImageView mFaceIV0;
    private ImageView mFaceIV1;
    private ImageView mFaceIV2;
    private LinearLayout mBackLL;
    private AVLoadingIndicatorView mLoadingAvi;
    private CameraPreview mCameraPreview;
    private ArrayList<FaceId> mFaceIdList;
    /**
     * Starts true so the first tap of the take-photo button captures rather than uploads; it
     * becomes false after a photo is saved and true again when the preview restarts.
     */
    private boolean isStartPreview = true;
    /**
     * In single mode only one photo is taken, and its upload carries the id of the first given
     * record.
     */
    private boolean mSingleMode = false;
    /**
     * Holds the URLs of already registered faces followed by the local paths of new captures, with
     * the newest capture as the last entry.
     */
    private List<String> mFilePathList;
    private UploadManager mUploadManager;
    // 设置七牛云存储
    private Configuration config = new Configuration.Builder()
            // 设置分片上传时每片的大小
            .chunkSize(512 * 1024)
            // 超过此大小时分片上传
            .putThreshhold(1024 * 1024)
            // 设置连接超时（秒）
            .connectTimeout(10)
            // 是否使用https上传域名
            .useHttps(true)
            // 设置响应超时（秒）
            .responseTimeout(60)
            .zone(FixedZone.zone1)                        // 设置区域
            .build();


    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_camera;
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        // If the list key is absent the list stays null, and the mode defaults to false.
        mFaceIdList = bundle.getParcelableArrayList(FACE_ID_LIST);
        mSingleMode = bundle.getBoolean(SINGLE_MODE, false);
    }

    @Override
    protected void initDataIgnoreUi() {
        askPermissions();
        // Existing URLs are counted first so the next capture continues at the right position;
        // with one face already registered, the first new photo makes the size 2 and is uploaded
        // as LEFT.
        mFilePathList = new ArrayList<>();
        // 已存在人脸图片
        for (FaceId faceId : mFaceIdList) {
            mFilePathList.add(faceId.getFaceUrl());
        }
        // With the config above, files over 1 MB are sent in 512 KB chunks, so a 1.5 MB photo goes
        // up as three chunks, while smaller files go in one request.
        mUploadManager = new UploadManager(config);
    }

    @Override
    protected void viewAffairs() {
        try {
            // If building the preview or finding a view throws, the activity shows a toast and
            // closes.
            mCameraPreview = new CameraPreview(this, 1);
            mPreviewFL = fvb(R.id.fl_camera_preview);
            mPreviewFL.addView(mCameraPreview);
            mBackIV = fvb(R.id.toolbar_back);
            mFaceIndicatorLL = fvb(R.id.ll_face_indicator);
            mTipsTV = fvb(R.id.tv_tip);
            mFaceIV0 = fvb(R.id.iv_face_0);
            mFaceIV1 = fvb(R.id.iv_face_1);
            mFaceIV2 = fvb(R.id.iv_face_2);
            mLoadingAvi = fvb(R.id.avi);
            mTurnIV = fvb(R.id.iv_menu);
            mOutlineIV = fvb(R.id.iv_outline);
            mCameraFL = fvb(R.id.fl_camera);
            mTakePhotoIV = fvb(R.id.iv_take_photo);
            mBackLL = fvb(R.id.ll_back);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "相机开启失败", Toast.LENGTH_SHORT).show();
            finish();
            e.printStackTrace();
        }
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackLL.setOnClickListener(this);
        mTakePhotoIV.setOnClickListener(this);
        mBackIV.setOnClickListener(this);
        mTurnIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.StatusBarLightMode(this);
        setSwipeBackEnable(false);
        // 开始相机预览
        startCameraPreview();
        mTurnIV.setImageResource(R.mipmap.face_camera_turn_around);
        if (mSingleMode) {
            mTipsTV.setVisibility(View.GONE);
            mFaceIndicatorLL.setVisibility(View.GONE);
        }
        // 预览高度为屏幕宽度的4/3
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        // Integer division runs before the multiplication, so a 1080 px wide screen gives 360 * 4
        // = 1440 px, and a 1081 px screen also gives 1440.
        int cameraHeight = width/3*4;
        // 重置父容器宽高
        mCameraFL.getLayoutParams().height = cameraHeight;
        // requestLayout makes the new height take effect, since editing the layout params alone
        // does not re-measure the view.
        mCameraFL.requestLayout();
        mCameraFL.invalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu:
                // 翻转摄像头
                mCameraPreview.changeCameraSide();
                break;
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.iv_take_photo:
                // 拍照/上传
                if (isStartPreview) {
                    // 捕获一次图片
                    mCameraPreview.setNeedToTakePic(true);
                    // 捕获一次焦点
                    MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN,
                            mCameraPreview.getWidth() / 2, mCameraPreview.getHeight() / 2, 0);
                    // Hands the preview a synthetic down event at its center, with an event time
                    // 100 ms after the down time, to request a focus; the photo itself is taken in
                    // onFocused while the flag set above is true.
                    mCameraPreview.dispatchTouchEvent(downEvent);
                } else {
                    // 拍摄完毕，上传图片(至七牛云的空间）
                    int registerIndex;
                    // Uploads the newest entry, which is the photo just captured, because the
                    // picture callback appends the path before leaving preview.
                    String filePath = mFilePathList.get(mFilePathList.size() - 1);
                    if (mSingleMode) {
                        // Single mode reuses the position of the first given face record instead
                        // of deriving it from the list size, and the break leaves the outer
                        // switch.
                        requestImageUpload(filePath, Integer.valueOf(mFaceIdList.get(0).getRegisterIndex()));
                        break;
                    }
                    // Maps list size to position: with no earlier faces, the first capture makes
                    // size 1 and is uploaded as CENTER, the second as LEFT and the third as RIGHT;
                    // any other size gives UNKNOWN.
                    switch (mFilePathList.size()) {
                        case 1:
                            registerIndex = Face2Activity.FaceIndex.CENTER;
                            break;
                        case 2:
                            registerIndex = Face2Activity.FaceIndex.LEFT;
                            break;
                        case 3:
                            registerIndex = Face2Activity.FaceIndex.RIGHT;
                            break;
                        default:
                            registerIndex = Face2Activity.FaceIndex.UNKNOWN;
                            break;
                    }
                    // An UNKNOWN position or an empty path drops the capture from the list instead
                    // of uploading it.
                    if (registerIndex != Face2Activity.FaceIndex.UNKNOWN && !TextUtils.isEmpty(filePath)) {
                        requestImageUpload(filePath, registerIndex);
                    } else {
                        if (!mFilePathList.isEmpty()) {
                            mFilePathList.remove(mFilePathList.get(mFilePathList.size() - 1));
                        }
                    }
                }
                break;
            case R.id.ll_back:
                // 删除图片
                if (!mFilePathList.isEmpty()) {
                    // Removing by value takes out the first equal entry, which is the newest
                    // capture as long as the list's entries are distinct.
                    mFilePathList.remove(mFilePathList.get(mFilePathList.size() - 1));
                }
                // Restarting the preview discards the capture for a retake, and toggleUI then
                // shows the step for the shortened list.
                startCameraPreview();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocused() {
        // Runs as a background task; clearing the flag after takePicture keeps later focus
        // callbacks from shooting again until the next button tap.
        mCoreContext.executeAsyncBackgroundTask(() -> {
            // 拍照
            mCameraPreview.getCamera().takePicture(null, null, mPictureCallback);
            mCameraPreview.setNeedToTakePic(false);
        });
    }

    //图片回调
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // 获取拍摄的照片文件
            File pictureFile = getOutputMediaFile();
            // Without a writable output file the photo is dropped, and the screen stays in the
            // preview state.
            if (pictureFile == null) {
                return;
            }
            try {
                // 将拍照数据写入文件中
                FileOutputStream fos = new FileOutputStream(pictureFile);
                // The JPEG bytes are decoded, rotated according to the EXIF orientation read from
                // the output file, and re-encoded into that file.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // 处理图片角度问题
                ExifInterface exif = new ExifInterface(pictureFile.toString());
                if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")) {
                    bitmap = rotateBitmap(bitmap, 90);
                } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")) {
                } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")) {
                    bitmap = rotateBitmap(bitmap, 180);
                } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("0")) {
                    bitmap = rotateBitmap(bitmap, 270);
                }
                // Re-encodes at quality 75, so the saved file is a recompressed copy rather than
                // the camera's original bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                fos.close();
                // 添加已拍摄的图片
                mFilePathList.add(pictureFile.getAbsolutePath());
                // 结束相机预览
                stopCameraPreview();
            } catch (IOException e) {
                // On an I/O error no path is added and the preview state is left unchanged.
                e.printStackTrace();
            }
        }
    };

    /**
     * Registers one file at registerIndex through three chained steps: fetch an upload token, put
     * the file to Qiniu under a random key, then post that key with the position to the server.
     */
    private void requestImageUpload(String filePath, @Face2Activity.FaceIndex int registerIndex) {
        // A visible loading indicator means an upload is in progress, so repeated taps are
        // ignored; the failure paths hide it again so a retry is possible.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        // 获取token，上传图片
        mCoreContext.executeAsyncTask(() -> {
            try {
                String tokenBody = mHttpService.get("https://api.service.example/property/qiniu/getToken.do?type=0");
                HttpResponse tokenResp = JacksonUtil.readValue(tokenBody, HttpResponse.class);
                if (tokenResp.isSuccess()) {
                    // A random UUID key keeps names from clashing in storage, and this key, not
                    // the local path, is what gets saved as faceUrl.
                    String imageName = UUIDUtil.createRandomUUID() + "_face.jpg";
                    String token = (String) tokenResp.getData();
                    mUploadManager.put(filePath, imageName, token, (key, info, response) -> {
                        if (info.isOK()) {
                            mCoreContext.executeAsyncTask(() -> {
                                try {
                                    // 保存数据
                                    ParamBuilder params = ParamBuilder.newInstance(mPreferencesManager);
                                    if (mSingleMode) {
                                        // In single mode the given record's id is sent with the
                                        // new key so the save targets that record.
                                        params.addAttribute("id", mFaceIdList.get(0).getId());
                                    }
                                    params.addAttribute("registerIndex", registerIndex);
                                    params.addAttribute("faceUrl", key);
                                    String faceBody = mHttpService.post("https://api.service.example/property/face/saveOrUpdate.do", params.toString());
                                    HttpResponse faceResp = JacksonUtil.readValue(faceBody, HttpResponse.class);
                                    runOnUiThread(() -> {
                                        // On success single mode closes, while the sequence
                                        // restarts the preview, whose toggleUI advances the step
                                        // or finishes once the list holds three entries.
                                        if (faceResp.isSuccess()) {
                                            // 开始下一次预览
                                            if (mSingleMode) {
                                                finish();
                                            } else {
                                                startCameraPreview();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.image_upload_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Hides the indicator after the save attempt, whether that attempt
                                // succeeded, failed or threw.
                                runOnUiThread(() -> mLoadingAvi.smoothToHide());
                            });
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), R.string.image_upload_fail, Toast.LENGTH_SHORT).show();
                                mLoadingAvi.smoothToHide();
                            });
                        }
                    }, null);
                } else {
                    // When the token request fails, the captured file stays last in the list and
                    // the preview stays stopped, so the next tap retries the upload with the same
                    // photo.
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), R.string.image_upload_fail, Toast.LENGTH_SHORT).show();
                        mLoadingAvi.smoothToHide();
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), R.string.image_upload_fail, Toast.LENGTH_SHORT).show();
                    mLoadingAvi.smoothToHide();
                });
            }
        });
    }

    private void startCameraPreview() {
        // The preview is stopped once takePicture runs, so it has to be started again before the
        // next capture.
        mCameraPreview.getCamera().startPreview();
        isStartPreview = true;
        toggleUI();
    }

    private void stopCameraPreview() {
        // Only switches the UI to the review state; the camera's preview has already stopped after
        // takePicture.
        isStartPreview = false;
        toggleUI();
    }

    private File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LinkLive");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Logger.d(TAG, "failed to create directory");
            return null;
        }
        // Names the file after the current list size, for example IMG_FACE_0.jpg when the list is
        // empty, so a retake at the same step writes to the same file.
        String imageName = "IMG_FACE_" + mFilePathList.size() + ".jpg";
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + imageName);
        // Deletes any older file with that name so the new photo replaces it.
        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        return mediaFile;
    }

    public Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Builds a new filtered bitmap turned by angle degrees; a 90 or 270 degree turn swaps
        // width and height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * 切换拍照and上传
     */
    private void toggleUI() {
        // The preview state shows the capture button, the outline and, outside single mode, the
        // step for the current list size; the review state shows the upload button and the retake
        // bar.
        if (isStartPreview) {
            mTakePhotoIV.setImageResource(R.mipmap.face_take_photo);
            mBackLL.setVisibility(View.GONE);
            mToolBar.setVisibility(View.VISIBLE);
            mOutlineIV.setVisibility(View.VISIBLE);
            if (mSingleMode) {
                mTipsTV.setVisibility(View.GONE);
                mFaceIndicatorLL.setVisibility(View.GONE);
            } else {
                mTipsTV.setVisibility(View.VISIBLE);
                mFaceIndicatorLL.setVisibility(View.VISIBLE);
                // Sizes 0 to 2 highlight the next step: size 1, for example, marks step 1 done,
                // greys step 3 and asks for the left side. Size 3 marks all steps done and
                // finishes, and larger sizes change nothing.
                switch (mFilePathList.size()) {
                    case 0:
                        mFaceIV0.setImageResource(R.mipmap.face_index_1);
                        mFaceIV1.setImageResource(R.mipmap.face_index_2_grey);
                        mFaceIV2.setImageResource(R.mipmap.face_index_3_grey);
                        mTipsTV.setText(R.string.activity_camera_center);
                        break;
                    case 1:
                        mFaceIV0.setImageResource(R.mipmap.face_upload_ok);
                        mFaceIV1.setImageResource(R.mipmap.face_index_2);
                        mFaceIV2.setImageResource(R.mipmap.face_index_3_grey);
                        mTipsTV.setText(R.string.activity_camera_left);
                        break;
                    case 2:
                        mFaceIV0.setImageResource(R.mipmap.face_upload_ok);
                        mFaceIV1.setImageResource(R.mipmap.face_upload_ok);
                        mFaceIV2.setImageResource(R.mipmap.face_index_3);
                        mTipsTV.setText(R.string.activity_camera_right);
                        break;
                    case 3:
                        mFaceIV0.setImageResource(R.mipmap.face_upload_ok);
                        mFaceIV1.setImageResource(R.mipmap.face_upload_ok);
                        mFaceIV2.setImageResource(R.mipmap.face_upload_ok);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        } else {
            mTakePhotoIV.setImageResource(R.mipmap.face_upload_ok_big);
            mBackLL.setVisibility(View.VISIBLE);
            mToolBar.setVisibility(View.INVISIBLE);
            mTipsTV.setVisibility(View.GONE);
            mFaceIndicatorLL.setVisibility(View.GONE);
            mOutlineIV.setVisibility(View.GONE);
        }
    }
}
