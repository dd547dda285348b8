/*
 * Keeps VolumeActivity's msec and progress bar in step with the player by repeatedly posting to
 * itself on the main looper.
 */
package com.aldenex.removal.elf.ui.second

import android.os.Handler
import android.os.Looper
import android.os.Message

import kotlinx.android.synthetic.main.activity_volume.*

// Updates the playback position every 50 ms while playing.
class VolumeHandler(private val activity: VolumeActivity, looper: Looper) : Handler(looper) {

    // Calls start again, so each tick queues the next message.
    private val runnable = Runnable { start() }

    fun start() {
        sendEmptyMessage(0)
    }

    override fun handleMessage(msg: Message) {
        // The loop ends once playback pauses or completes; the play button restarts it.
        if (!activity.mMediaPlayer.isPlaying) return
        activity.msec = activity.mMediaPlayer.currentPosition
        if (!activity.isScrollSeekBar) {
            activity.seek_bar_audio.progress = activity.msec
        }
        // Schedules the next tick 50 ms later.
        postDelayed(runnable, 50)
    }
}
