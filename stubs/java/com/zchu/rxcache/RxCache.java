// Stand-in for RxCache (com.zchu.rxcache), which no registry serves.
package com.zchu.rxcache;

import com.zchu.rxcache.diskconverter.GsonDiskConverter;

import java.io.File;

/**
 * Holds the cache settings made with {@link Builder}. The app builds one but calls nothing on it,
 * so this stand-in keeps only the settings.
 */
public class RxCache {

    private final int appVersion;
    private final File diskDir;
    private final GsonDiskConverter diskConverter;
    private final int memoryMax;
    private final long diskMax;

    private RxCache(Builder b) {
        appVersion = b.appVersion;
        diskDir = b.diskDir;
        diskConverter = b.diskConverter;
        memoryMax = b.memoryMax;
        diskMax = b.diskMax;
    }

    public static final class Builder {
        private int appVersion = 1;
        private File diskDir;
        private GsonDiskConverter diskConverter;
        private int memoryMax;
        private long diskMax;

        public Builder appVersion(int appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder diskDir(File diskDir) {
            this.diskDir = diskDir;
            return this;
        }

        public Builder diskConverter(GsonDiskConverter diskConverter) {
            this.diskConverter = diskConverter;
            return this;
        }

        /** Memory cache size in bytes. */
        public Builder memoryMax(int memoryMax) {
            this.memoryMax = memoryMax;
            return this;
        }

        /** Disk cache size in bytes. */
        public Builder diskMax(long diskMax) {
            this.diskMax = diskMax;
            return this;
        }

        public RxCache build() {
            return new RxCache(this);
        }
    }
}
