/*
 * Stand-in for the Qiniu cloud-storage SDK (com.qiniu.android), whose upload hosts can't be
 * reached here. An upload region: the host the form upload goes to.
 */
package com.qiniu.android.common;

public class Zone {

    private final String mUploadHost;

    protected Zone(String uploadHost) {
        mUploadHost = uploadHost;
    }

    public String getUploadHost() {
        return mUploadHost;
    }
}
