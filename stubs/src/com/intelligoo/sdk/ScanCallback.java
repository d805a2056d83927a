/*
 * Stand-in for the DoorMaster Bluetooth door-lock SDK (com.intelligoo.sdk), a device that can't
 * be had here. What a scan reports.
 */
package com.intelligoo.sdk;

import java.util.ArrayList;

public interface ScanCallback {
    void onScanResult(ArrayList<String> devSnList, ArrayList<Integer> rssiList);

    void onScanResultAtOnce(String devSn, int rssi);
}
