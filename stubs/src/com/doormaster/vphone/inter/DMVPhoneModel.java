/*
 * Stand-in for the DoorMaster video-intercom SDK (com.doormaster.vphone), a vendor service that
 * can't be had here. Signing in accepts an account with a device token; answering the ringing
 * call connects it once the call is set up, refusing or hanging up ends it, and every change goes
 * to the call-state listeners. Results come back on the main thread, as the SDK gives them.
 */
package com.doormaster.vphone.inter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.doormaster.vphone.config.DMCallState;
import com.doormaster.vphone.exception.DMException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DMVPhoneModel {

    private static final List<DMModelCallBack.DMCallStateListener> sListeners = new CopyOnWriteArrayList<>();
    private static volatile DMCallState sCallState = DMCallState.CallEnd;
    private static volatile boolean sSpeakerEnabled;
    /** How long an answered call takes to be set up before it is reported connected. */
    private static final long CALL_SETUP_MILLIS = 1000;
    /** Counts answers and hang-ups, so a call hung up while being set up never connects. */
    private static volatile int sCalls;

    /**
     * @return 0 when the request was taken, -1 when account or token is missing
     */
    public static int loginVPhoneServer(String account, String token, int type, Context context,
                                        DMModelCallBack.DMCallback callback) {
        boolean accepted = !TextUtils.isEmpty(account) && !TextUtils.isEmpty(token);
        post(() -> callback.setResult(accepted ? 0 : -1,
                accepted ? null : new DMException("account or token missing")));
        return accepted ? 0 : -1;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static void setCallState(DMCallState state, String msg) {
        sCallState = state;
        post(() -> {
            for (DMModelCallBack.DMCallStateListener listener : sListeners) {
                listener.callState(state, msg);
            }
        });
    }

    public static void answerCall() {
        int call = ++sCalls;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (call == sCalls) {
                setCallState(DMCallState.Connected, "connected");
                setCallState(DMCallState.StreamsRunning, "streams running");
            }
        }, CALL_SETUP_MILLIS);
    }

    public static void refuseCall() {
        sCalls++;
        if (sCallState != DMCallState.CallEnd) {
            setCallState(DMCallState.CallEnd, "call end");
        }
    }

    /** @return 0 when the door of the connected call opened, -1 without a call */
    public static int openDoor() {
        return sCallState == DMCallState.Connected || sCallState == DMCallState.StreamsRunning ? 0 : -1;
    }

    public static void enableSpeaker(boolean enable) {
        sSpeakerEnabled = enable;
    }

    public static boolean isSpeakerEnable() {
        return sSpeakerEnabled;
    }

    public static void addCallStateListener(DMModelCallBack.DMCallStateListener listener) {
        sListeners.add(listener);
    }

    public static void removeCallStateListener(DMModelCallBack.DMCallStateListener listener) {
        sListeners.remove(listener);
    }

    /** Video is drawn by the device; these only take the app's settings. */
    public static void setVideoSize(String size, Context context) {
    }

    public static void setVideoRotation(int degrees, Context context) {
    }

    public static void fixZOrder(SurfaceView remote, SurfaceView local) {
        remote.setZOrderMediaOverlay(false);
        local.setZOrderMediaOverlay(true);
    }

    public static void zoomVideo(float factor, float centerX, float centerY) {
    }

    public static void onVideoPause() {
    }

    public static void onVideoResume() {
    }

    public static void onVideoDestroy() {
    }
}
