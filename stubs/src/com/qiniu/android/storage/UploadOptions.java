/*
 * Stand-in for the Qiniu cloud-storage SDK (com.qiniu.android), whose upload hosts can't be
 * reached here. The app always passes null.
 */
package com.qiniu.android.storage;

public final class UploadOptions {
}
