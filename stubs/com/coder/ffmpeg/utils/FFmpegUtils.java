// Stand-in for FFmpegCommand's com.coder.ffmpeg.utils.FFmpegUtils: builds ffmpeg argument arrays.
package com.coder.ffmpeg.utils;

public class FFmpegUtils {
    /** the audio at vol times its volume */
    public static String[] changeVolume(String srcFile, float vol, String targetFile) {
        return new String[]{"-i", srcFile, "-af", "volume=" + vol, targetFile};
    }

    /** re-encoded into the container the target's extension names, with ffmpeg's codecs for it */
    public static String[] transformVideo(String srcFile, String targetFile) {
        return new String[]{"-i", srcFile, targetFile};
    }
}
