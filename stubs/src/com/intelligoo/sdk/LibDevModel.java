/*
 * Stand-in for the DoorMaster Bluetooth door-lock SDK (com.intelligoo.sdk), a device that can't
 * be had here. The devices "in range" are the ones the system property linklive.ble.devices
 * names, as serial:rssi pairs separated by commas (e.g. "0012345678:-60,0012345679:-80"); with
 * none named, nothing is in range. Results come back on the main thread.
 */
package com.intelligoo.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LibDevModel {

    public static final String DEVICES_PROPERTY = "linklive.ble.devices";

    public String eKey;
    public String cardno;
    public String devMac;
    public String devSn;
    public int devType = 1;
    public int privilege = 4;
    public String startDate;
    public String endDate;

    public LibDevModel() {
    }

    private static Map<String, Integer> devicesInRange() {
        Map<String, Integer> devices = new LinkedHashMap<>();
        String setting = System.getProperty(DEVICES_PROPERTY, "");
        for (String pair : setting.split(",")) {
            String[] parts = pair.trim().split(":");
            if (parts.length == 2 && !parts[0].isEmpty()) {
                devices.put(parts[0], Integer.parseInt(parts[1].trim()));
            }
        }
        return devices;
    }

    /** Reports the devices in range after the scan time; 0 when the scan started. */
    public static int scanDevice(Context context, boolean once, int timeoutMs, ScanCallback callback) {
        Map<String, Integer> devices = devicesInRange();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ArrayList<String> sns = new ArrayList<>(devices.keySet());
            ArrayList<Integer> rssis = new ArrayList<>(devices.values());
            callback.onScanResult(sns, rssis);
        }, timeoutMs);
        return 0;
    }

    /** Opens the device when it is in range (0), else times out (48). */
    public static int openDoor(Context context, LibDevModel device, LibInterface.ManagerCallback callback) {
        if (device.devSn == null || device.devSn.isEmpty()) {
            return -2;
        }
        int result = devicesInRange().containsKey(device.devSn) ? 0 : 48;
        Log.i("LibDevModel", "openDoor " + device.devSn + ": " + result);
        new Handler(Looper.getMainLooper()).post(() -> callback.setResult(result, new Bundle()));
        return 0;
    }
}
