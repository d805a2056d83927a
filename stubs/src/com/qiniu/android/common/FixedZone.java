/*
 * Stand-in for the Qiniu cloud-storage SDK (com.qiniu.android), whose upload hosts can't be
 * reached here. The fixed regions the app names.
 */
package com.qiniu.android.common;

public class FixedZone extends Zone {

    /** North China. */
    public static final FixedZone zone1 = new FixedZone("up-z1.qiniup.com");

    private FixedZone(String uploadHost) {
        super(uploadHost);
    }
}
