// Stand-in for NiceVideoPlayer's com.xiao.nicevideoplayer.NoneVideoPlayerController: a controller without UI
// that hears the player's states and ticks updateProgress() while its timer runs.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class NoneVideoPlayerController extends FrameLayout {
    protected NiceVideoFilterPlayer mNiceVideoPlayer;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            postDelayed(this, 1000);
        }
    };

    public NoneVideoPlayerController(Context context) {
        super(context);
    }

    /**
     * -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 buffering while playing,
     * 6 buffering while paused, 7 completed; 8 the video size became known (the state stays).
     */
    protected abstract void onPlayStateChanged(int playState);

    /** called every second while the progress timer runs */
    protected abstract void updateProgress();

    protected void startUpdateProgressTimer() {
        cancelUpdateProgressTimer();
        post(mTick);
    }

    protected void cancelUpdateProgressTimer() {
        removeCallbacks(mTick);
    }
}
