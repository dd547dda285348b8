// Stand-in for NiceVideoPlayer's com.xiao.nicevideoplayer.NiceVideoFilterPlayer: a video view on
// android.media.MediaPlayer that reports its states to a NoneVideoPlayerController.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

public class NiceVideoFilterPlayer extends FrameLayout {
    private static final int ERROR = -1, IDLE = 0, PREPARING = 1, PREPARED = 2, PLAYING = 3, PAUSED = 4,
            BUFFERING_PLAYING = 5, BUFFERING_PAUSED = 6, COMPLETED = 7, VIDEO_SIZE = 8;
    private final AudioManager mAudioManager;
    private NoneVideoPlayerController mController;
    private MediaPlayer mPlayer;
    private SurfaceHolder mHolder;
    private boolean mLoop;
    private int mState = IDLE;

    public NiceVideoFilterPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mHolder = holder;
                if (mPlayer != null) mPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mHolder = null;
                if (mPlayer != null) mPlayer.setDisplay(null);
            }
        });
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setController(NoneVideoPlayerController controller) {
        if (mController != null) removeView(mController);
        mController = controller;
        controller.mNiceVideoPlayer = this;
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loop(boolean loop) {
        mLoop = loop;
        if (mPlayer != null) mPlayer.setLooping(loop);
    }

    /** plays path from the start once it is prepared */
    public void setUpStart(String path) {
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(mLoop);
        if (mHolder != null) mPlayer.setDisplay(mHolder);
        mPlayer.setOnPreparedListener(mp -> {
            setState(PREPARED);
            mp.start();
            setState(PLAYING);
        });
        mPlayer.setOnCompletionListener(mp -> setState(COMPLETED));
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            setState(ERROR);
            return true;
        });
        mPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(mState == PAUSED ? BUFFERING_PAUSED : BUFFERING_PLAYING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(mState == BUFFERING_PAUSED ? PAUSED : PLAYING);
            }
            return true;
        });
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mController != null) mController.onPlayStateChanged(VIDEO_SIZE);
        });
        try {
            mPlayer.setDataSource(path);
            setState(PREPARING);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            setState(ERROR);
        }
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    public boolean isBufferingPlaying() {
        return mState == BUFFERING_PLAYING;
    }

    public void pause() {
        if (mState == PLAYING || mState == BUFFERING_PLAYING) {
            mPlayer.pause();
            setState(mState == PLAYING ? PAUSED : BUFFERING_PAUSED);
        }
    }

    /** goes on after a pause, or from the start after completion */
    public void restart() {
        if (mState == PAUSED || mState == BUFFERING_PAUSED || mState == COMPLETED) {
            mPlayer.start();
            setState(mState == BUFFERING_PAUSED ? BUFFERING_PLAYING : PLAYING);
        }
    }

    public long getDuration() {
        return mPlayer != null && mState >= PREPARED ? mPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return mPlayer != null && mState >= PREPARED ? mPlayer.getCurrentPosition() : 0;
    }

    /** the music stream's volume */
    public int getVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void release() {
        if (mController != null) mController.cancelUpdateProgressTimer();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mState = IDLE;
    }

    private void setState(int state) {
        mState = state;
        if (mController != null) mController.onPlayStateChanged(state);
    }
}
