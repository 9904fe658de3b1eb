/*
 * Keeps bitmaps in a synchronized in-memory map and their files in an "images" folder under the
 * app cache directory. clearCache empties both.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The images' cache: bitmaps in memory and their files in the app's cache folder.
 */
public class ImageLoader {

    /**
     * Synchronized so that several threads can use the map.
     */
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        // Creates the folder if it is missing. The result is ignored, and an existing folder is
        // left as it is.
        cacheDir.mkdirs();
    }

    public void clearCache() {
        memoryCache.clear();
        // listFiles returns null when the folder cannot be read, so that case is skipped.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
