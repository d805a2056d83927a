/*
 * Stand-in for the DoorMaster Bluetooth door-lock SDK (com.intelligoo.sdk), a device that can't
 * be had here. What opening a door reports.
 */
package com.intelligoo.sdk;

import android.os.Bundle;

public class LibInterface {

    /** resultCode 0: opened, 48: timed out (no such device in range). */
    public interface ManagerCallback {
        void setResult(int resultCode, Bundle data);
    }
}
