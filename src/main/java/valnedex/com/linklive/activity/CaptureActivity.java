/*
 * Opens the back camera in portrait, shows its preview on a SurfaceView and tries to decode every
 * preview frame with ZXing until one works. The surface callback is registered before the camera
 * opens in initDataAfterUiAffairs, and the preview starts only when surfaceCreated supplies a
 * holder. On the first decoded frame the camera is released and the text is returned as the
 * activity result. onDestroy releases the camera on any other exit, and a null mCamera marks the
 * released state.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import valnedex.com.linklive.R;

/**
 * 扫描二维码或条形码，识别后以"data"返回内容
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * One reader used for every frame and reset after each attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void initDataIgnoreUi() {
    }

    @Override
    protected void viewAffairs() {
        mSurfaceView = fvb(R.id.surface_view);
    }

    @Override
    protected void assembleViewClickAffairs() {
        fvb(R.id.toolbar_back).setOnClickListener(v -> finish());
        // Registered before the camera opens; surfaceCreated returns early if opening failed.
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        ((TextView) fvb(R.id.toolbar_title)).setText(R.string.capture_title);
        try {
            // Camera.open() with no argument opens the first back-facing camera.
            mCamera = Camera.open();
            // Rotates only the on-screen preview by 90 degrees for portrait; the bytes given to
            // onPreviewFrame keep the sensor's orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            // Camera.open throws a RuntimeException when the camera is busy or access is denied,
            // and the screen then closes.
            Toast.makeText(getApplicationContext(), "相机开启失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // mCamera is null when opening failed or after release.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            // If setPreviewDisplay fails, startPreview is skipped, so no frames reach
            // onPreviewFrame.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * 识别每一帧预览图像，识别成功后返回结果
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Size is read for each frame. The first width*height bytes of the buffer are luminance,
        // so 1280x720 gives 921600 luminance bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole frame (left 0, top 0, full width and height), and false means
        // no horizontal mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Released before finishing so that no more frames call back once a result has been
            // taken.
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra("data", result.getText()));
            finish();
        } catch (NotFoundException e) {
            // 这一帧中没有可识别的码，继续识别下一帧
        } finally {
            // Clears the reader's state after every attempt, whether it succeeded or not.
            mReader.reset();
        }
    }

    /**
     * Can be called more than once: after the first call mCamera is null and later calls do
     * nothing. The preview callback is cleared first so that no frames arrive during teardown.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers leaving by the back button or closing without a scan; after a successful decode
        // mCamera is already null.
        releaseCamera();
        super.onDestroy();
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_capture;
    }
}
