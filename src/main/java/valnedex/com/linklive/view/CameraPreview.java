/*
 * Shows a live camera preview on a SurfaceView and can switch between front and back cameras. The
 * camera opens in the constructor, preview starts when the surface is created, and preview stops
 * when the surface is destroyed. Touch-to-focus results reach the hosting context only when it
 * implements OnFocusListener.
 */
package valnedex.com.linklive.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 相机预览。构造时打开指定的相机（打不开时抛出异常）；
 * 触摸时对焦，需要拍照（setNeedToTakePic(true)）时对焦完成回调OnFocusListener（context需实现）。
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;
    private int mCameraId;
    private boolean mNeedToTakePic;
    private final OnFocusListener mOnFocusListener;

    public CameraPreview(Context context, int cameraId) {
        super(context);
        mOnFocusListener = context instanceof OnFocusListener ? (OnFocusListener) context : null;
        mCameraId = cameraId;
        mCamera = openCamera(cameraId);
        getHolder().addCallback(this);
    }

    private static Camera openCamera(int cameraId) {
        Camera camera = Camera.open(cameraId);
        if (camera == null) {
            throw new IllegalStateException("camera " + cameraId + " not available");
        }
        // Rotates the preview by 90 degrees for a portrait screen.
        camera.setDisplayOrientation(90);
        return camera;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setNeedToTakePic(boolean need) {
        mNeedToTakePic = need;
    }

    /**
     * 切换前后摄像头
     */
    public void changeCameraSide() {
        // The old camera is stopped and released so the device is free before open is called
        // again.
        mCamera.stopPreview();
        mCamera.release();
        // Only the front id switches to back; any other id, including the back one, switches to
        // front.
        mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        mCamera = openCamera(mCameraId);
        startPreview(getHolder());
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            String focusMode = mCamera.getParameters().getFocusMode();
            boolean canFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
                    || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
            if (canFocus) {
                mCamera.autoFocus((success, camera) -> onFocusDone());
            } else {
                // 没有自动对焦的相机（多数前置摄像头）直接视为对焦完成
                onFocusDone();
            }
        }
        // Returning true consumes every touch, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    private void onFocusDone() {
        if (mNeedToTakePic && mOnFocusListener != null) {
            mOnFocusListener.onFocused();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open here, so surfaceCreated can restart preview on the same camera
        // when the surface comes back.
        mCamera.stopPreview();
    }

    public interface OnFocusListener {
        void onFocused();
    }
}
