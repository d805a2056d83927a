/*
 * Stand-in for the DoorMaster video-intercom SDK (com.doormaster.vphone), a vendor service that
 * can't be had here. The callback types the app implements.
 */
package com.doormaster.vphone.inter;

import com.doormaster.vphone.config.DMCallState;
import com.doormaster.vphone.exception.DMException;

public class DMModelCallBack {

    /**
     * A null exception means success.
     */
    public interface DMCallback {
        void setResult(int code, DMException e);
    }

    public interface DMCallStateListener {
        void callState(DMCallState state, String msg);
    }
}
