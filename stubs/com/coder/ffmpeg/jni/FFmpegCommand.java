// Stand-in for FFmpegCommand's com.coder.ffmpeg.jni.FFmpegCommand: runs Debian's ffmpeg.
package com.coder.ffmpeg.jni;

import com.coder.ffmpeg.call.CommonCallBack;

import io.microshow.rxffmpeg.FFmpegRunner;

public class FFmpegCommand {
    /** Runs ffmpeg on the calling thread (blocks) and reports to callBack there. */
    public static void runCmd(String[] cmd, CommonCallBack callBack) {
        FFmpegRunner runner = new FFmpegRunner();
        callBack.onStart();
        int code = runner.run(cmd, 0, callBack::onProgress);
        if (code == 0) {
            callBack.onComplete();
        } else {
            callBack.onError(code, runner.message);
        }
    }
}
