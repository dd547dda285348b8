// Stand-in for EpMedia's VideoHandle.EpEditor: runs Debian's ffmpeg on the command line the app builds.
package VideoHandle;

import io.microshow.rxffmpeg.FFmpegRunner;

public class EpEditor {
    /**
     * cmd: ffmpeg arguments one by one, so a path may hold spaces; duration: ms of output for the
     * progress (0: read from ffmpeg). Runs on a new thread and calls the listener there.
     */
    public static void execCmd(String[] cmd, long duration, OnEditorListener listener) {
        new Thread(() -> {
            FFmpegRunner runner = new FFmpegRunner();
            if (runner.run(cmd, duration, (percent, timeMs) -> listener.onProgress(percent / 100f)) == 0) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }).start();
    }
}
