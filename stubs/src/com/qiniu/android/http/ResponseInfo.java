/*
 * Stand-in for the Qiniu cloud-storage SDK (com.qiniu.android), whose upload hosts can't be
 * reached here. The outcome of an upload.
 */
package com.qiniu.android.http;

public final class ResponseInfo {

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }
}
