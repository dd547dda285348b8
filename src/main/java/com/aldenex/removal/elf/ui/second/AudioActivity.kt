/*
 * Lets the user choose a time range from a picked media file, preview that range with a
 * MediaPlayer, and save its audio as an mp3 through RxFFmpeg. The MediaModel from the intent, or
 * from the picker, goes through initMusic, whose prepared listener sets the range to the whole
 * file. CropView callbacks to onUpdateTime then narrow it. While playing, a scheduled executor
 * posts a tick every 50 ms to a main-thread Handler, which moves the seek bar and rewinds at the
 * range end. Saving goes through a length check, a permission request and showVideoAd, and the
 * FFmpeg run starts from adCloseCallBack, reading the shared mStartTime and mEndTime.
 */
package com.aldenex.removal.elf.ui.second

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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

import kotlinx.android.synthetic.main.activity_audio.*
import org.jetbrains.anko.startActivity

class AudioActivity : AdActivity(), CropView.Listener {
    /**
     * The media being previewed and cut; a picker result with a different path replaces it and
     * reruns initMusic.
     */
    private lateinit var mMediaModel:MediaModel
    /**
     * Cleared whenever a new source is loaded, so the prepared listener fills in the full range
     * again.
     */
    private var mIsPrepared = false
    private val mMediaPlayer = MediaPlayer()
    /**
     * True while an executor is ticking; startSchedule and stopSchedule both use it as their
     * guard.
     */
    private var mIsStartScheduled = false
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    /**
     * Player position in ms saved by onPause and restored by onResume.
     */
    private var mMsec = 0
    /**
     * Range start in ms, measured from the start of the file; with mEndTime it bounds playback,
     * the seek bar and the FFmpeg cut.
     */
    var mStartTime = 0
    var mEndTime = 0
    /**
     * Runs each tick on the main thread, so it may touch views and the player. Ticks are skipped
     * while the seek bar is dragged, so the thumb is not pulled away from the finger.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (mIsTrackingTouch) {
                return
            }
            val currentPosition = mMediaPlayer.currentPosition
            if (mMediaPlayer.isPlaying && currentPosition < mEndTime) {
                tv_play.text = "播放："+MediaUtils.updateTime3(currentPosition)
                // The bar counts from the range start: start 2000 and position 5000 give progress
                // 3000.
                sb_music.progress = currentPosition - mStartTime
            } else if (currentPosition >= mEndTime) {
                // Only the end of the range rewinds; a pause, or a seek made while paused, stays.
                if (mMediaPlayer.isPlaying) {
                    mMediaPlayer.pause()
                }
                mMediaPlayer.seekTo(mStartTime)
                qib_play.setImageResource(R.mipmap.audio_icon_play)
                tv_play.text = "播放："+MediaUtils.updateTime3(mStartTime)
                sb_music.progress = 0
            }
        }
    }
    /**
     * Set between the start and stop of a seek bar drag.
     */
    private var mIsTrackingTouch = false
    private var mRxFFmpegSubscriber:RxFFmpegSubscriber? = null

    override fun getContentViewId(): Int {
        return R.layout.activity_audio
    }

    override fun init() {
        topBar.setTitle("音频提取")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // With no "Model" extra the screen closes and returns before any player or view setup.
        mMediaModel = intent.getParcelableExtra<MediaModel>("Model") ?: run {
            finish()
            return
        }
        initMusic()
        // If the content root is a SwipeBackLayout, swipe back is turned off for this screen.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }
        crop_view.setCropMusicResource(R.mipmap.audio_icon_wave)
        // Posted, so refreshView runs on a later main-thread pass, after init has finished.
        crop_view.post {
            crop_view.refreshView()
        }
        // Only a pick whose first result has a different path reloads the player; picking the same
        // file keeps the current range.
        val launcher = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                val mediaModel = result.resultData[0]
                if (mMediaModel.path != mediaModel.path) {
                    mMediaModel = mediaModel
                    mIsPrepared = false
                    initMusic()
                }
            }
        }
        ll_music.setOnClickListener {
            launcher.launch(PickerMediaParameter().video())
        }
        showSecondPageAd_TwoBanner(findViewById<FrameLayout>(R.id.bannerView), findViewById<ViewGroup>(universal.watermark.removal.elf.R.id.bannerView2))
    }

    private fun initMusic() {
        // reset makes initMusic reusable for a new source on the same player instance.
        mMediaPlayer.reset()
        mMediaPlayer.setDataSource(this.mMediaModel.path)
        mMediaPlayer.isLooping = false
        mMediaPlayer.prepare()
        mMediaPlayer.setOnPreparedListener {
            // The guard keeps this setup to once per source. It sets the range to the whole
            // file, 0 to the duration.
            if (!mIsPrepared) {
                val time = MediaUtils.updateTime3(mMediaPlayer.duration)
                tv_crop.text = "已选："+time
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部："+time
                tv_time1.text = "00:00:00"
                tv_time2.text = time
                sb_music.max = mMediaPlayer.duration
                sb_music.progress = 0
                // CropView gets the duration and this activity as listener, and reports range
                // changes through onUpdateTime.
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
        // Toggles playback. Only start begins the tick schedule; pausing leaves the ticks running.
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
        sb_music.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Shows the progress value, which is the offset from the range start, not the file
                // position.
                tv_time1.text = MediaUtils.updateTime3(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mIsTrackingTouch = false
                // Converts back to a file position: start 2000 and progress 1500 seek to 3500.
                mMediaPlayer.seekTo(sb_music.progress + mStartTime)
            }

        })
        qib_save.setOnClickListener {
            // Ranges under one second are refused; for example, 3000 to 3800 gives 800 and only
            // shows a tip.
            if (mEndTime - mStartTime < 1000) {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
            } else {
                MyPermissionsUtils.requestPermissionsTurn(
                    this, object :
                        MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            // Once permission is held, the video ad is shown; saving itself waits
                            // for adCloseCallBack.
                            showVideoAd()
                        }
                    }, "android.permission.MANAGE_EXTERNAL_STORAGE"
                )
            }
        }
    }

    private fun startSchedule() {
        // The flag is set before calling stopSchedule so that its guarded body runs. That body
        // shuts down any old executor and, in its finally block, creates the executor used below,
        // which is null on the first call.
        if (!mIsStartScheduled) {
            mIsStartScheduled = true
            stopSchedule(false)
            mIsStartScheduled = true
            // The task only posts a message; all player and view work happens in mHandler on the
            // main thread. Ticks keep running across pauses until stopSchedule.
            mScheduled!!.scheduleAtFixedRate(
                {
                    mHandler.sendEmptyMessage(0)
                },
                0,
                50,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * With isDestroy true no replacement executor is created.
     */
    private fun stopSchedule(isDestroy: Boolean) {
        // Does nothing unless a schedule was started, so onDestroy before any play is a no-op
        // here.
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                mScheduled?.let {
                    it.shutdown()
                    mScheduled = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!isDestroy) {
                    mScheduled = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    /**
     * Only a changed start seeks the player, so moving just the end does not interrupt the current
     * position.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (mStartTime != startTime) {
            mStartTime = startTime
            mMediaPlayer.seekTo(startTime)
        }
        if (mEndTime != endTime) {
            mEndTime = endTime
        }
        tv_time2.text = MediaUtils.updateTime3(mEndTime - mStartTime)
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放："+MediaUtils.updateTime3(mStartTime)
        // The bar spans only the range: start 4000 and end 10000 give max 6000.
        sb_music.max = mEndTime - mStartTime
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // save is posted to the main thread, after the ad-closing callback has returned.
        topBar.post {
            save()
        }
    }

    private fun save(){
        showLoadingC("提取中")
        // Output goes to the app's audio folder under a random name with an mp3 extension.
        val audio = App.getContext().audioPath+"/${FileUtils.getRandomFileName()}.mp3"
        val cmdlist = RxFFmpegCommandList()
        cmdlist.append("-i")
        cmdlist.append(mMediaModel.path)
        // Placed after -i, -ss in FFmpeg seeks within the decoded input, and -t sets the output
        // length.
        cmdlist.append("-ss")
        // Seconds with the milliseconds kept: start 2500 and end 9800 give -ss 2.5 and -t 7.3.
        cmdlist.append((mStartTime/1000.0).toString())
        cmdlist.append("-t")
        cmdlist.append(((mEndTime-mStartTime)/1000.0).toString())
        // -vn drops any video stream, so only audio is encoded, as mp3.
        cmdlist.append("-vn")
        cmdlist.append("-acodec")
        cmdlist.append("mp3")
        cmdlist.append(audio)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            // On success the new file is registered with system media, a toast is shown, and the
            // screen closes.
            override fun onFinish() {
                hideLoading()
                MediaUtils.refreshSystemMedia(mContext,audio)
                Toast.makeText(this@AudioActivity,"已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Audio-progress: $progress")
            }

            override fun onCancel() {
                println("Audio-onCancel")
            }

            // On failure the loading view is hidden and a tip is shown; the screen stays open.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar,"音频有误或已被处理过！")
            }
        }
        // The subscriber is kept so that onDestroy can dispose of it if the activity closes
        // mid-run.
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdlist.build()).subscribe(mRxFFmpegSubscriber!!)
    }

    override fun onResume() {
        super.onResume()
        // mMsec is the position onPause recorded, playing or not.
        mMediaPlayer.seekTo(mMsec)
    }

    override fun onPause() {
        // The position is read before pausing, so onResume returns to the same point.
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.audio_icon_play)
            mMediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // true shuts down the executor without creating a replacement.
        stopSchedule(true)
        mRxFFmpegSubscriber?.dispose()
        // No tick may reach the player once it is released.
        mHandler.removeCallbacksAndMessages(null)
        mMediaPlayer.release()
    }

    companion object {
        fun show(context: Context?,model:MediaModel){
            // A null context starts nothing; the model is passed under the "Model" key that init
            // reads.
            context?.startActivity<AudioActivity>("Model" to model)
        }
    }
}
