// Stand-in for NiceVideoPlayer's com.xiao.nicevideoplayer.NiceUtil: time text.
package com.xiao.nicevideoplayer;

import java.util.Locale;

public class NiceUtil {
    /** ms as "mm:ss", "HH:mm:ss" from one hour on */
    public static String formatTime(long milliseconds) {
        long s = milliseconds / 1000, h = s / 3600, m = s / 60 % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s % 60)
                : String.format(Locale.US, "%02d:%02d", m, s % 60);
    }
}
