/*
 * Shows one registered face at full size and lets the user delete it or retake it. The FaceId
 * arrives as a Parcelable under FACE_ID, and the screen closes when it is missing or has no face
 * URL. Deleting posts the face's id, wrapped in a one-element JSON array, to face/delete.do on a
 * background task and closes the screen on success. Retaking hands the same face to CameraActivity
 * in single mode and closes this screen.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.FaceId;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.view.CachedImageView;

/**
 * desc : 删除人脸
 */ 
public class FaceBigActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which Face2Activity puts the FaceId.
     */
    public static final String FACE_ID = "face_id";
    private ImageView mBackIV;
    private TextView mMenuTV;
    private CachedImageView mFaceIV;
    private AVLoadingIndicatorView mLoadingAvi;

    private FaceId mFaceId;


    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mFaceId = bundle.getParcelable(FACE_ID);
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mMenuTV = fvb(R.id.toolbar_menu);
        mFaceIV = fvb(R.id.iv_detail);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);
        fvb(R.id.tv_delete).setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mMenuTV.setText(R.string.activity_face_big_menu);
        if ((null != mFaceId) && !TextUtils.isEmpty(mFaceId.getFaceUrl())) {
            String imagePrefix = "https://img.service.example/";
            // Unlike the list screen's slots, no size suffix is appended here, so the plain image
            // URL is loaded.
            mFaceIV.setImageUrl(imagePrefix + mFaceId.getFaceUrl());
        } else {
            finish();
        }
        // 取决于屏幕宽度
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Height is four thirds of the screen width, with integer division first. For example,
        // 1080 px gives 360 and then 1440 px; 1000 px gives 333 and then 1332 px.
        int width = displayMetrics.widthPixels / 3;
        int height = width * 4;
        // Only the height is overridden; the width stays as the layout defines it.
        mFaceIV.getLayoutParams().height = height;
    }

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.tv_delete:
                requestDeleteFace();
                break;
            case R.id.toolbar_menu:
                Intent faceInput = new Intent(this, CameraActivity.class);
                ArrayList<FaceId> faceIdList = new ArrayList<>();
                faceIdList.add(mFaceId);
                // Passes a one-element list plus single_mode true to CameraActivity. Finishing
                // right away means going back from there lands on Face2Activity, which reloads its
                // faces in onResume.
                faceInput.putExtra("face_id_list", faceIdList);
                faceInput.putExtra("single_mode", true);
                startActivity(faceInput);
                finish();
                break;
        }
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_face_big;
    }

    private void requestDeleteFace() {
        // A visible indicator means a delete is already in flight, so repeated taps send nothing
        // more.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                // The endpoint takes a list of ids, so even a single face is wrapped in a JSON
                // array under "idList".
                JSONArray idList = new JSONArray();
                idList.put(mFaceId.getId());
                paramBuilder.addAttribute("idList", idList);
                HttpResponse response = JacksonUtil
                        .readValue(mHttpService.post("https://api.service.example/property/face/delete.do",
                                paramBuilder.toString()), HttpResponse.class);
                if (response.isSuccess()) {
                    // On success the screen closes, and Face2Activity's onResume then reloads
                    // without the deleted face.
                    finish();
                } else {
                    // A failed response keeps the screen open with a toast; the indicator is
                    // hidden below so the user can retry.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                // A network or parse failure is only logged and the screen stays open.
                e.printStackTrace();
            }
            // Hidden whether the delete failed, threw an IOException or succeeded, so the guard
            // lets a retry through.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

}
