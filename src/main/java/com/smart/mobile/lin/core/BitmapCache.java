/*
 * Process-wide, map-backed cache of bitmaps by string key, reached through getInstance. Every
 * method holds the instance lock, so callers on different threads share one consistent map.
 */
package com.smart.mobile.lin.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.smart.mobile.lin.util.DisplayUtils;

import java.util.HashMap;

/**
 * One cache of decoded bitmaps shared by every keypad key.
 */
public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();
    private final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public static BitmapCache getInstance() {
        return instance;
    }

    public synchronized Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    /**
     * Decodes drawableId and scales it to width x height once; later calls get the cached bitmap.
     */
    public synchronized Bitmap getOrLoad(String key, Context context, int width, int height, int drawableId) {
        Bitmap bitmap = bitmaps.get(key);
        // A recycled bitmap can no longer be drawn, so it is decoded again and replaces the stale
        // entry. The key alone decides a hit, so a later call with another size still gets the
        // first size.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = DisplayUtils.scaleBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId), width, height);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }
}
