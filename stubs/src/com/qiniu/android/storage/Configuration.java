/*
 * Stand-in for the Qiniu cloud-storage SDK (com.qiniu.android), whose upload hosts can't be
 * reached here. The upload settings the app gives.
 */
package com.qiniu.android.storage;

import com.qiniu.android.common.Zone;

public final class Configuration {

    final Zone zone;
    final boolean useHttps;
    final int connectTimeout;
    final int responseTimeout;

    private Configuration(Builder builder) {
        zone = builder.zone;
        useHttps = builder.useHttps;
        connectTimeout = builder.connectTimeout;
        responseTimeout = builder.responseTimeout;
    }

    public static class Builder {
        private Zone zone;
        private boolean useHttps = true;
        private int connectTimeout = 10;
        private int responseTimeout = 60;

        /** Files are sent whole here, so the chunk settings are taken and not used. */
        public Builder chunkSize(int size) {
            return this;
        }

        public Builder putThreshhold(int size) {
            return this;
        }

        public Builder connectTimeout(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        public Builder responseTimeout(int seconds) {
            responseTimeout = seconds;
            return this;
        }

        public Builder useHttps(boolean https) {
            useHttps = https;
            return this;
        }

        public Builder zone(Zone z) {
            zone = z;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
