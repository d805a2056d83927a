/*
 * Runs the screen for an active video call through the static DMVPhoneModel API. Two surface views
 * show the video; the left button refuses the call and closes, and the right one asks to open the
 * door and toasts whether the returned code was 0. The call-state listener is added in onResume
 * and removed in onPause, so state changes are handled only while the screen is in the foreground,
 * and an error or call end closes it. Video is paused and resumed with the activity and released
 * in onDestroy.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.doormaster.vphone.config.DMCallState;
import com.doormaster.vphone.inter.DMModelCallBack;
import com.doormaster.vphone.inter.DMVPhoneModel;

import valnedex.com.linklive.R;

public class VideoCallActivity extends BaseActivity implements View.OnClickListener {

    private SurfaceView mSurfaceView;
    private SurfaceView mSurfaceView2;
    private Button mOpenBtn;
    private Button mDeclineBtn;

    /**
     * Only ever 1.0f or 1.5f, so the click handler's exact float comparison toggles between them;
     * each tap zooms in or back out around the centre of the video.
     */
    private float mZoomFactor = 1.0f;

    private DMModelCallBack.DMCallStateListener callStateListener = new DMModelCallBack.DMCallStateListener() {
        @Override
        public void callState(DMCallState state, String callLogMsg) {

            if (state == DMCallState.Connected) {// 在调用状态可以打开扬声器
                DMVPhoneModel.enableSpeaker(true);
            } else if (state == DMCallState.StreamsRunning) {// 通话进行中，无需处理
            } else if (state == DMCallState.OutgoingRinging) {// 呼叫状态可以打开扬声器
                DMVPhoneModel.enableSpeaker(true);
            } else if (state == DMCallState.Error) {// 要挂断了
                finish();
            } else if (state == DMCallState.CallEnd) {// 要挂断了
                finish();
            }
        }
    };

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    protected void viewAffairs() {
        mDeclineBtn = fvb(R.id.btn_left);
        mOpenBtn = fvb(R.id.btn_right);
        mSurfaceView = fvb(R.id.surface_view);
        mSurfaceView2 = fvb(R.id.surface_view_2);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mDeclineBtn.setOnClickListener(this);
        mOpenBtn.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        DMVPhoneModel.setVideoSize("vga", mContext);
        DMVPhoneModel.setVideoRotation(0, mContext);
        DMVPhoneModel.fixZOrder(mSurfaceView, mSurfaceView2);

        mSurfaceView.setOnClickListener(v -> {
            if (mZoomFactor == 1.0f) {
                mZoomFactor = 1.5f;
                DMVPhoneModel.zoomVideo(mZoomFactor, 0.5f, 0.5f);
            } else {
                mZoomFactor = 1.0f;
                DMVPhoneModel.zoomVideo(mZoomFactor, 0.5f, 0.5f);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                DMVPhoneModel.refuseCall();
                finish();
                break;
            case R.id.btn_right:
                // Only a return code of 0 counts as an opened door; any other value shows the
                // failure toast.
                int code = DMVPhoneModel.openDoor();
                if (code == 0) {
                    Toast.makeText(getApplicationContext(), R.string.call_open_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.call_open_fail, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DMVPhoneModel.onVideoPause();

        // Leaves the speaker enabled when the screen goes to the background, turning it on if it
        // was off.
        if (!DMVPhoneModel.isSpeakerEnable()) {
            DMVPhoneModel.enableSpeaker(true);
        }
        // Paired with the add in onResume, so a paused screen does not get finish calls from
        // call-state changes.
        DMVPhoneModel.removeCallStateListener(callStateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DMVPhoneModel.onVideoResume();
        DMVPhoneModel.addCallStateListener(callStateListener);

    }

    @Override
    protected void onDestroy() {
        DMVPhoneModel.onVideoDestroy();
        super.onDestroy();
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_video_call;
    }
}
