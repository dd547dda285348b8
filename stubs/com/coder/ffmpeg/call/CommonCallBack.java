// Stand-in for FFmpegCommand's com.coder.ffmpeg.call.CommonCallBack: callbacks of FFmpegCommand.runCmd (on its thread).
package com.coder.ffmpeg.call;

public abstract class CommonCallBack {
    public abstract void onStart();

    /** progress: percent 0..100, pts: ms of output written */
    public abstract void onProgress(int progress, long pts);

    public abstract void onComplete();

    public abstract void onCancel();

    /** errorCode: ffmpeg's exit code, errorMsg: the last lines it printed */
    public abstract void onError(int errorCode, String errorMsg);
}
