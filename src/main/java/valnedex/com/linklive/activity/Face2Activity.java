/*
 * Shows the user's registered faces in three slots (left, center, right) and routes to capture,
 * registration or a single-face screen. Camera and vibrate permissions are requested through
 * EasyPermissions in initDataIgnoreUi, and a denial closes the screen. Each onResume reloads the
 * list from face/queryList.do on a background task, replaces mFaceIdList and repaints through
 * updateUI, so changes made on other screens appear on return. mFaceIdList is the shared state:
 * the bottom card hands it to CameraActivity, and the slot images open FaceBigActivity only when
 * exactly three faces are loaded.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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
import valnedex.com.linklive.utils.QiniuImageUtil;
import valnedex.com.linklive.view.CachedImageView;

/**
 * desc : 录入人脸_3
 */ 
public class Face2Activity extends BaseActivity
        implements View.OnClickListener, EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {

    /**
     * Both permissions must be held; hasRequiredPermissions checks the whole array at once.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
    };
    /**
     * Decides what the bottom card does: while true it opens CameraActivity, otherwise it asks for
     * permissions again.
     */
    private boolean isPermissionAcquired = true;

    /**
     * Slot positions as they arrive in registerIndex. UNKNOWN, or any other value, leaves every
     * slot showing its model image.
     */
    @IntDef({FaceIndex.LEFT, FaceIndex.CENTER, FaceIndex.RIGHT, FaceIndex.UNKNOWN})
    public @interface FaceIndex {
        int LEFT = 0;
        int CENTER = 1;
        int RIGHT = 2;
        int UNKNOWN = 3;
    }
    private TextView mTitleTV;
    private ImageView mBackIV;
    private TextView mCardTV;
    private ShadowView mCardView;
    private AVLoadingIndicatorView mLoadingAvi;
    private CachedImageView mFaceCenterIV;
    private CachedImageView mFaceLeftIV;
    private CachedImageView mFaceRightIV;
    private ArrayList<FaceId> mFaceIdList;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    /**
     * EasyPermissions calls this again once the CAMERA_VIBRATE request is granted. The permission
     * check inside keeps that second call from asking again.
     */
    @AfterPermissionGranted(PermissionConst.CAMERA_VIBRATE)
    private void askPermissions() {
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

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // A refusal closes the screen instead of leaving it open without camera access.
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
        // The list must exist before requestFaceList or any click reads it.
        mFaceIdList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mCardTV = fvb(R.id.text_view);
        mLoadingAvi = fvb(R.id.avi);
        mFaceCenterIV = fvb(R.id.iv_center);
        mFaceLeftIV = fvb(R.id.iv_left);
        mFaceRightIV = fvb(R.id.iv_right);
        mCardView = fvb(R.id.card_view);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mCardTV.setOnClickListener(this);
        mFaceCenterIV.setOnClickListener(this);
        mFaceLeftIV.setOnClickListener(this);
        mFaceRightIV.setOnClickListener(this);
        fvb(R.id.tv_face_register).setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.activity_face_2_title);
        mCardTV.setText(R.string.activity_face_2_begin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume, not only at creation, refreshes the slots after returning
        // from CameraActivity, FaceRegisterActivity or FaceBigActivity.
        requestFaceList();
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_face2;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.text_view:
                if (isPermissionAcquired) {
                    Intent faceInput = new Intent(this, CameraActivity.class);
                    // Hands the current list, which may be empty, to CameraActivity under
                    // "face_id_list".
                    faceInput.putParcelableArrayListExtra("face_id_list", mFaceIdList);
                    startActivity(faceInput);
                } else {
                    askPermissions();
                }
                break;
            case R.id.tv_face_register:
                startActivity(new Intent(this, FaceRegisterActivity.class));
                break;
            case R.id.iv_center:
            case R.id.iv_left:
            case R.id.iv_right:
                // The slots open a face only when exactly three are loaded; with fewer faces a tap
                // does nothing.
                if (3 == mFaceIdList.size()) {
                    FaceId faceId = null;
                    // Each image opens the face registered at its place, wherever the list has it.
                    int index = view.getId() == R.id.iv_center ? FaceIndex.CENTER
                            : view.getId() == R.id.iv_left ? FaceIndex.LEFT : FaceIndex.RIGHT;
                    for (FaceId face : mFaceIdList) {
                        // registerIndex is a string parsed to int before it is compared. If two
                        // faces share an index, the later one in the list wins.
                        if (Integer.valueOf(face.getRegisterIndex()) == index) {
                            faceId = face;
                        }
                    }
                    // A full list that has no face at the tapped slot opens nothing. For example,
                    // indices 0, 0 and 2 tapped at center leave faceId null.
                    if (null != faceId) {
                        Intent delete = new Intent(this, FaceBigActivity.class);
                        delete.putExtra(FaceBigActivity.FACE_ID, faceId);
                        startActivity(delete);
                    }
                }
                break;
        }
    }

    private void updateUI() {
        runOnUiThread(() -> {
            // 重置图片样式
            mFaceCenterIV.setImageResource(R.mipmap.face_model_center);
            mFaceLeftIV.setImageResource(R.mipmap.face_model_left);
            mFaceRightIV.setImageResource(R.mipmap.face_model_right);
            // 数据回显
            for (FaceId faceId : mFaceIdList) {
                String imagePrefix = "https://img.service.example/";
                // The same 105 by 140 suffix from QiniuImageUtil is built for each face and
                // appended after its face URL.
                String imageAppender = QiniuImageUtil.getFixSizeRectImageAppender(
                        getApplicationContext(), 105, 140);
                int indexInt = Integer.valueOf(faceId.getRegisterIndex());
                switch (indexInt) {
                    case FaceIndex.LEFT:
                        mFaceLeftIV.setImageUrl(imagePrefix + faceId.getFaceUrl() + imageAppender);
                        break;
                    case FaceIndex.CENTER:
                        mFaceCenterIV.setImageUrl(imagePrefix + faceId.getFaceUrl() + imageAppender);
                        break;
                    case FaceIndex.RIGHT:
                        mFaceRightIV.setImageUrl(imagePrefix + faceId.getFaceUrl() + imageAppender);
                        break;
                    case FaceIndex.UNKNOWN:
                    default:
                        break;
                }
            }
            // 底部卡片刷新显示
            if (3 == mFaceIdList.size()) {
                mCardView.setVisibility(View.GONE);
            } else {
                mCardView.setVisibility(View.VISIBLE);
                if ((mFaceIdList.size() > 0) && (mFaceIdList.size() < 3)) {
                    mCardTV.setText(R.string.activity_face_2_continue);
                } else {
                    mCardTV.setText(R.string.activity_face_2_begin);
                }
            }
        });
    }

    private void requestFaceList() {
        // A visible indicator means a load is already running, so overlapping resumes do not send
        // duplicate requests.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                HttpResponse response = JacksonUtil
                        .readValue(mHttpService.post("https://api.service.example/property/face/queryList.do",
                                paramBuilder.toString()), HttpResponse.class);
                // A non-success response leaves the old list and its images on screen unchanged.
                if (response.isSuccess()) {
                    // 数据回显
                    List list = (List) response.getData();
                    // An empty list means every face was deleted: none stays shown.
                    mFaceIdList.clear();
                    if (!list.isEmpty()) {
                        Iterator iterator = list.iterator();
                        while (iterator.hasNext()) {
                            FaceId faceId = JacksonUtil.convertValue(iterator.next(), FaceId.class);
                            mFaceIdList.add(faceId);
                        }
                    }
                    // updateUI posts its work to the UI thread itself, so it can be called from
                    // this background task.
                    updateUI();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Hidden after success, after a failed response or after an IOException, so the next
            // onResume can load again.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

}
