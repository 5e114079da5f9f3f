/*
 * Carries the one value ImageLoader reads, the share of Runtime.maxMemory() given to the memory
 * cache, which is 0.1 unless setMemoryCacheRatio changes it.
 */
package util;

import android.content.Context;

public abstract class ImageLoaderConfigs {

    /**
     * Settings for ImageLoader.addImageCache. Pictures are local files already, so only a memory
     * cache is kept and the folder name is not used.
     */
    public static class ImageLoaderConfig {

        /**
         * Package-private, so ImageLoader in the same package reads the field directly.
         */
        float memoryCacheRatio = 0.1f;

        public ImageLoaderConfig(Context context, String dirName) {
        }

        /** Share of Runtime.maxMemory() the memory cache may hold. */
        public void setMemoryCacheRatio(float ratio) {
            memoryCacheRatio = ratio;
        }
    }
}
