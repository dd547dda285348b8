/*
 * Reads the context's display metrics on every call. AdManager uses the dp width to size express
 * ads.
 */
package com.aldenex.removal.elf.ad;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸换算（广告位尺寸用）
 */
public class UIUtils {

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidthInPx(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /**
     * Example: 1080 px at density 3.0 gives 360.0 dp.
     */
    public static float getScreenWidthDp(Context context) {
        return metrics(context).widthPixels / metrics(context).density;
    }

    /**
     * Adds 0.5 before truncating, so the result is rounded. Example: 100 px at density 2.75 is
     * 36.36; adding 0.5 gives 36.86, which becomes 36.
     */
    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / metrics(context).density + 0.5f);
    }
}
