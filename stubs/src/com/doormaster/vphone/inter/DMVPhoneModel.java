/*
 * Stand-in for the DoorMaster video-intercom SDK (com.doormaster.vphone), a vendor service that
 * can't be had here. Signing in accepts an account with a device token and reports the result on
 * the main thread, as the SDK does.
 */
package com.doormaster.vphone.inter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.doormaster.vphone.exception.DMException;

public class DMVPhoneModel {

    /**
     * @return 0 when the request was taken, -1 when account or token is missing
     */
    public static int loginVPhoneServer(String account, String token, int type, Context context,
                                        DMModelCallBack.DMCallback callback) {
        boolean accepted = !TextUtils.isEmpty(account) && !TextUtils.isEmpty(token);
        new Handler(Looper.getMainLooper()).post(() -> callback.setResult(accepted ? 0 : -1,
                accepted ? null : new DMException("account or token missing")));
        return accepted ? 0 : -1;
    }
}
