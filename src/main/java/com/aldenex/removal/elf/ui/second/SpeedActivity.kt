/*
 * Lets the user play an audio file, pick a time range on a crop view, and save that range with its
 * pitch shifted by whole semitones, its speed changed, or both, using FFmpeg commands. A
 * MediaPlayer plays the audio, while a background executor sends a message every 50 ms to a
 * main-thread Handler that moves the seek bar and rewinds at the end of the range. mStartTime and
 * mEndTime, in milliseconds, are set by the prepared listener and by the crop view's onUpdateTime,
 * and the seek bar shows positions as offsets from mStartTime. Saving checks that something
 * changed and that the range is at least one second long, asks for storage permission and shows an
 * ad. adCloseCallBack then runs changeTone, changeSpeed or both in that order, and the saved
 * result is registered with the media store before the activity finishes.
 */
package com.aldenex.removal.elf.ui.second

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.SeekBar
import android.widget.Toast

import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils
import com.aldenex.removal.elf.view.CropView
import com.aldenex.removal.elf.view.PickerMediaContract

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_speed.*

import org.jetbrains.anko.startActivity

class SpeedActivity : AdActivity(), CropView.Listener {

    companion object {
        /**
         * Starts the activity with the model under the "Model" extra that init reads back, and
         * does nothing when context is null.
         */
        fun show(context: Context?, model: MediaModel) {
            context?.let {
                it.startActivity<SpeedActivity>("Model" to model)
            }
        }
    }

    private lateinit var mMediaModel: MediaModel
    private val mMediaPlayer = MediaPlayer()
    private var mIsPrepared = false
    /**
     * Playback position in ms, saved by onPause and restored by onResume.
     */
    private var mMsec = 0
    /**
     * Start and end of the selected range as player positions in ms; they are 0 and the full
     * duration until the crop view reports a range.
     */
    var mStartTime = 0
    var mEndTime = 0
    /**
     * Runs on the main thread for each tick from the executor, about every 50 ms once playback has
     * first started. It keeps ticking while paused, and then only the range-end branch can act.
     * Example: with the range 2000..7000 and the player at 3500, the bar shows 1500.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // While the user drags the bar, ticks are ignored so the thumb is not pulled back to
            // the playing position.
            if (mIsTrackingTouch) {
                return
            }
            val position = mMediaPlayer.currentPosition
            if (mMediaPlayer.isPlaying && position < mEndTime) {
                tv_play.text = "播放：${MediaUtils.updateTime3(position.toLong())}"
                sb_music.progress = position - mStartTime
            } else if (position >= mEndTime) {
                // Only the end of the range rewinds; a pause, or a seek made while paused, stays.
                if (mMediaPlayer.isPlaying) {
                    mMediaPlayer.pause()
                }
                mMediaPlayer.seekTo(mStartTime)
                qib_play.setImageResource(R.mipmap.audio_icon_play)
                tv_play.text = "播放：${MediaUtils.updateTime3(mStartTime.toLong())}"
                sb_music.progress = 0
            }
        }
    }
    /**
     * True while an executor is running ticks, so startSchedule schedules them only once.
     */
    private var mIsStartScheduled = false
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    private var mIsTrackingTouch = false

    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null

    var mSpeedPosition = 0

    // Index 0 means the speed stays unchanged
    private val mSpeedData = arrayListOf(0, 0.5f, 0.75f, 1.5f, 2f)

    /**
     * Pitch shift in semitones, kept between -10 and 10 by the tone buttons.
     */
    var mTone = 0

    override fun getContentViewId() : Int {
        return R.layout.activity_speed
    }

    override fun init() {
        topBar.setTitle("变速")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // If the first child of the content root is a SwipeBackLayout, swipe-back is turned off
        // for this screen.
        if ((window.findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(0)
            is SwipeBackLayout
        ) {
            (window.findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(0)
                ?.let { (it as SwipeBackLayout).setEnableSwipeBack(false) }
        }
        // A missing model ends the activity before any player or listener setup.
        val model: MediaModel? = intent.getParcelableExtra("Model")
        if (model == null) {
            finish()
            return
        }
        mMediaModel = model
        initMusic()
        initEvent()

        // Posting delays refreshView until the crop view has been laid out.
        crop_view.post {
            crop_view.refreshView()
        }

        showSecondPageAd_TwoBanner(bannerView, findViewById<ViewGroup>(universal.watermark.removal.elf.R.id.bannerView2))
    }

    /**
     * Resets the player for mMediaModel, and runs again when a new file is picked; prepare() runs
     * synchronously on the main thread. The prepared branch is guarded by mIsPrepared, which
     * initEvent clears before a reload, so the labels, the bar and the full range are set once per
     * file.
     */
    private fun initMusic() {
        mMediaPlayer.reset()
        mMediaPlayer.setDataSource(mMediaModel.path)
        mMediaPlayer.isLooping = false
        mMediaPlayer.prepare()
        mMediaPlayer.setOnPreparedListener {
            if (!mIsPrepared) {
                val time = MediaUtils.updateTime3(mMediaPlayer.duration.toLong())

                tv_crop.text = "已选：$time"
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部：$time"
                tv_time1.text = "00:00:00"
                tv_time2.text = time
                sb_music.max = mMediaPlayer.duration
                sb_music.progress = 0

                // The crop view gets the duration in ms and reports later ranges through
                // onUpdateTime.
                crop_view.setListener(mMediaPlayer.duration, this)
                mStartTime = 0
                mEndTime = mMediaPlayer.duration

                mIsPrepared = true
            }
        }
        mMediaPlayer.setOnCompletionListener {
            qib_play.setImageResource(R.mipmap.audio_icon_play)
            // The file's end rewinds to the range start, as the range's end does.
            mMediaPlayer.seekTo(mStartTime)
        }
        tv_title.text = mMediaModel.name

        // Starting playback also starts the tick schedule, and pausing leaves it running.
        qib_play.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                qib_play.setImageResource(R.mipmap.audio_icon_play)
                mMediaPlayer.pause()
            } else {
                qib_play.setImageResource(R.mipmap.audio_icon_pause)
                mMediaPlayer.start()
                startSchedule()
            }
        }
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // progress is an offset within the range, so this label shows the time since the
                // range start.
                tv_time1.text = MediaUtils.updateTime3(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = false
                // Turns the bar offset back into a player position: with mStartTime 2000, progress
                // 1500 seeks to 3500.
                mMediaPlayer.seekTo(sb_music.progress + mStartTime)
            }
        })

        // Saving needs a tone or speed change and a range of at least 1000 ms. Permission is then
        // requested, an ad is shown once it is granted, and processing continues in
        // adCloseCallBack.
        qib_save.setOnClickListener {
            if (mTone == 0 && mSpeedPosition == 0) {
                showNormalTip(topBar, "未改变，无需保存")
            } else {
                if (mEndTime - mStartTime < 1000) {
                    showNormalTip(topBar, "裁剪时长最短1秒钟")
                } else {
                    MyPermissionsUtils.requestPermissionsTurn(
                        this,
                        object : MyPermissionsUtils.HavePermissionListener {
                            override fun havePermission() {
                                showVideoAd()
                            }
                        },
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                }
            }
        }
    }

    private fun initEvent() {

        // Picking a file with the same path keeps the current player state. A different file
        // reloads the player, and the prepared listener then resets the range to the whole file.
        val launcher = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicker) {
                val model = it.resultData[0]
                if (!mMediaModel.path.equals(model.path)) {
                    mMediaModel = model
                    mIsPrepared = false
                    initMusic()
                }
            }
        }
        ll_music.setOnClickListener {
            launcher.launch(PickerMediaParameter().audio())
        }

        // Each step re-enables the opposite button and disables this one at the end of the list,
        // which is index 0 here and index 4 for the add button.
        qib_reduce_speed.setOnClickListener {
            mSpeedPosition--
            tv_speed_v.text = mSpeedData[mSpeedPosition].toString()
            qib_add_speed.isEnabled = true
            if (mSpeedPosition == 0) {
                qib_reduce_speed.isEnabled = false
            }
        }
        qib_add_speed.setOnClickListener {
            mSpeedPosition++
            tv_speed_v.text = mSpeedData[mSpeedPosition].toString()
            qib_reduce_speed.isEnabled = true
            if (mSpeedPosition == mSpeedData.size - 1) {
                qib_add_speed.isEnabled = false
            }
        }
        // Tone moves in whole semitones, and the buttons disable themselves at -10 and 10.
        qib_reduce_tone.setOnClickListener {
            mTone--
            tv_tone_v.text = "$mTone"
            qib_add_tone.isEnabled = true
            if (mTone == -10) {
                qib_reduce_tone.isEnabled = false
            }
        }
        qib_add_tone.setOnClickListener {
            mTone++
            tv_tone_v.text = "$mTone"
            qib_reduce_tone.isEnabled = true
            if (mTone == 10) {
                qib_add_tone.isEnabled = false
            }
        }
    }

    /**
     * The executor thread only posts message 0 at a fixed 50 ms rate starting at once, and all UI
     * work happens in mHandler.
     */
    private fun startSchedule() {
        if (!mIsStartScheduled) {
            mIsStartScheduled = true
            // Recreates the executor; the flag is cleared by stopSchedule and set again here
            stopSchedule(false)
            mIsStartScheduled = true
            mScheduled!!.scheduleAtFixedRate(
                { mHandler.sendEmptyMessage(0) },
                0,
                50,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * With isDestroy false, it shuts down any old executor and creates a new one with two threads;
     * with true, it only shuts down and leaves mScheduled null. It acts only while
     * mIsStartScheduled is set, which is why startSchedule sets the flag before calling it.
     */
    private fun stopSchedule(isDestroy: Boolean) {
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                try {
                    if (mScheduled != null) {
                        mScheduled?.shutdown()
                        mScheduled = null
                    }
                    if (isDestroy) {
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (isDestroy) {
                        return
                    }
                }
                mScheduled = ScheduledThreadPoolExecutor(2)
            } catch (th: Throwable) {
                if (!isDestroy) {
                    mScheduled = ScheduledThreadPoolExecutor(2)
                }
                throw th
            }
        }
    }

    /**
     * Called by the crop view with the range in ms, and only a changed start moves the player. The
     * bar's max becomes the range length, so for 2000..7000 it is 5000 and the labels show 5000 ms
     * as selected.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (mStartTime != startTime) {
            mStartTime = startTime
            mMediaPlayer.seekTo(startTime)
        }
        if (mEndTime != endTime) {
            mEndTime = endTime
        }
        tv_time2.text = MediaUtils.updateTime3((mEndTime - mStartTime).toLong())
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：${MediaUtils.updateTime3(mStartTime.toLong())}"
        sb_music.max = mEndTime - mStartTime
    }

    /**
     * Posted to topBar so it runs later on the main thread. Tone goes first, and changeTone hands
     * its file to changeSpeed when a speed is also chosen. Since saving needs at least one change,
     * changeSpeed(null) here always has a nonzero speed index.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        topBar.post {
            if (mTone != 0) {
                changeTone()
            } else {
                changeSpeed(null)
            }
        }
    }

    private fun changeTone() {
        showLoadingC("变调中")
        // Without a speed change the result is final, otherwise it is an intermediate file
        val filepath = if (mSpeedPosition == 0) {
            "${App.getContext().audioPath}/${FileUtils.getRandomFileName()}.mp3"
        } else {
            "${App.getContext().cacheTempPath}/${FileUtils.getRandomFileName()}.mp3"
        }
        val commandList = RxFFmpegCommandList()
        // -ss and -t come after -i, so they limit what is written, not where the input is opened.
        commandList.append("-i")
        commandList.append(mMediaModel.path)
        commandList.append("-ss")
        // Both values are seconds with the milliseconds kept. Start 2500 ms gives "2.5", and a
        // 4800 ms selection gives "4.8".
        commandList.append("${mStartTime / 1000.0}")
        commandList.append("-t")
        commandList.append("${(mEndTime - mStartTime) / 1000.0}")
        commandList.append("-filter_complex")
        // aresample brings any input to 48000 Hz, the rate asetrate starts from. asetrate shifts
        // pitch by mTone semitones, and atempo cancels the duration change. For mTone 10, the rate
        // is 48000*2^(10/12) ≈ 85500 and the tempo ≈ 0.56. Across -10..10 the tempo stays between
        // about 0.56 and 1.78.
        commandList.append("aresample=48000,asetrate=48000*2^($mTone/12),atempo=1/2^($mTone/12)")
        commandList.append(filepath)
        // With no speed change the output is the saved file and is registered with the media
        // store; otherwise it becomes the input of changeSpeed. An error only hides the loading
        // view and shows a tip.
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                if (mSpeedPosition == 0) {
                    MediaUtils.refreshSystemMedia(mContext, filepath)
                    Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    changeSpeed(filepath)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-Change-Tone-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-Change-Tone-onCancel")
            }

            override fun onError(message: String) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(mRxFFmpegSubscriber!!)
    }

    /**
     * Always writes the final file under audioPath. path is the changeTone output, or null to read
     * the source directly.
     */
    private fun changeSpeed(path: String?) {
        showLoadingC("变速中")
        val filepath = "${App.getContext().audioPath}/${FileUtils.getRandomFileName()}.mp3"
        val commandList = RxFFmpegCommandList()
        // With no path, the source is cut to the range here, before -i so the input is cut, not
        // the sped-up output. Otherwise changeTone has already cut it.
        if (path.isNullOrEmpty()) {
            commandList.append("-ss"); commandList.append("${mStartTime / 1000.0}")
            commandList.append("-t"); commandList.append("${(mEndTime - mStartTime) / 1000.0}")
        }
        commandList.append("-i")
        if (path.isNullOrEmpty()) {
            commandList.append(mMediaModel.path)
        } else {
            commandList.append(path)
        }
        commandList.append("-filter_complex")
        // mSpeedData holds an Int 0 and Floats, so the filter reads for example "atempo=0.75" or
        // "atempo=2.0". A 4800 ms range at 1.5 becomes 3.2 s.
        commandList.append("atempo=${mSpeedData[mSpeedPosition]}")
        commandList.append(filepath)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // Removes the intermediate tone file once the speed output exists.
                FileUtils.delFile(path)
                MediaUtils.refreshSystemMedia(mContext, filepath)
                Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-onCancel")
            }

            override fun onError(message: String) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(mRxFFmpegSubscriber!!)
    }

    override fun onResume() {
        super.onResume()
        // mMsec holds the position saved by onPause, playing or not.
        mMediaPlayer.seekTo(mMsec)
    }

    override fun onPause() {
        // Stores the position before pausing so that onResume returns to it.
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.audio_icon_play)
            mMediaPlayer.pause()
        }
        super.onPause()
    }

    /**
     * Stops the ticks, disposes any running FFmpeg subscription, then releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSchedule(true)
        mRxFFmpegSubscriber?.dispose()
        // No tick may reach the player once it is released.
        mHandler.removeCallbacksAndMessages(null)
        mMediaPlayer.release()
    }
}
