/*
 * Holds timeout, disk cache size and cache directory settings, created only through the nested
 * Builder, whose build() replaces unset numbers with defaults from Consts.
 */
package com.youdao.ydinternet;

import com.youdao.ydinternet.constant.Consts;

import java.io.File;

public final class YDVolleyConfiguration {
    /**
     * The configuration reads from the builder it was given, so setters called on that builder
     * after build() change values already returned by these getters.
     */
    private Builder builder;

    private YDVolleyConfiguration() {

    }

    private YDVolleyConfiguration(Builder builder) {
        this.builder = builder;
    }

    public int getTimeoutMs() {
        return builder.timeoutMs;
    }

    public int getMaxCacheSizeInBytes() {
        return builder.maxCacheSizeInBytes;
    }

    public File getCacheDirectory() {
        return builder.cacheDirectory;
    }

    public static class Builder {
        /**
         * -1 marks unset.
         */
        private int timeoutMs = -1;
        private int maxCacheSizeInBytes = -1;
        /**
         * No default; getCacheDirectory returns null if it was never set.
         */
        private File cacheDirectory;

        public Builder setTimeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Builder setMaxCacheSizeInBytes(int maxCacheSizeInBytes) {
            this.maxCacheSizeInBytes = maxCacheSizeInBytes;
            return this;
        }

        public Builder setCacheDirectory(File cacheDirectory) {
            this.cacheDirectory = cacheDirectory;
            return this;
        }

        public YDVolleyConfiguration build() {
            // Any negative value falls back, not only -1, while zero is kept: setTimeoutMs(-5)
            // gives Consts.DEFAULT_TIMEOUT, setTimeoutMs(0) stays 0.
            if (timeoutMs < 0) {
                timeoutMs = Consts.DEFAULT_TIMEOUT;
            }
            if (maxCacheSizeInBytes < 0) {
                maxCacheSizeInBytes = Consts.DEFAULT_DISK_USAGE_BYTES;
            }
            return new YDVolleyConfiguration(this);
        }
    }
}
