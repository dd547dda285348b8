// Stand-in for RxFFmpeg's RxFFmpegInvoke (io.microshow.rxffmpeg): runs Debian's ffmpeg through FFmpegRunner.
package io.microshow.rxffmpeg;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** true: the command and ffmpeg's output are printed */
    public void setDebug(boolean debug) {
        FFmpegRunner.debug = debug;
    }

    /**
     * ffmpeg runs on an io thread; progress ({percent, timeMs}), completion (exit 0) and errors (the
     * last lines ffmpeg printed) arrive on the main thread. Disposing the subscriber kills ffmpeg.
     */
    public Flowable<long[]> runCommandRxJava(String[] command) {
        return Flowable.<long[]>create(emitter -> {
            FFmpegRunner runner = new FFmpegRunner();
            emitter.setCancellable(runner::cancel);
            if (runner.run(command, 0, (percent, timeMs) -> emitter.onNext(new long[]{percent, timeMs})) == 0) {
                emitter.onComplete();
            } else {
                emitter.tryOnError(new RuntimeException(runner.message));
            }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
