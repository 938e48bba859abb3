/*
 * Copies the display width and height in pixels into final fields once, at construction, so a
 * later rotation or resize is seen only by a new instance.
 */
package com.pelnotra.tgsdklib.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read when created.
 */
public class ScreenHelper {

    private final int width;
    private final int height;

    public ScreenHelper(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
