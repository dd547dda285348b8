/*
 * Plays a chosen audio file, lets the user mark a time range on a CropView and pick a target
 * format, then cuts and converts that range with FFmpeg into the app's audio folder. A 50 ms
 * executor tick posts to a main-thread Handler, which moves the seek bar and rewinds at the range
 * end. The range fields mStartTime and mEndTime are shared by the handler, the seek bar, CropView
 * callbacks and the FFmpeg command. Saving runs in this order: the save button checks, then a
 * storage permission, then an ad, and once the ad closes, save().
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
import android.widget.SeekBar
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.adapter.TransformTypeAdapter
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.model.TransformTypeModel
import com.aldenex.removal.elf.model.UpdateDataEvent
import com.aldenex.removal.elf.space.GridSpaceItemDecoration
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils
import com.aldenex.removal.elf.view.CropView
import com.aldenex.removal.elf.view.PickerMediaContract

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_audio_format.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class FormatAudioActivity : AdActivity(), CropView.Listener {

    companion object {
        /**
         * Does nothing when context is null; otherwise the activity receives the model under the
         * "Model" extra, which init reads back.
         */
        fun show(context: Context?, model: MediaModel) {
            if (context != null) {
                context.startActivity<FormatAudioActivity>("Model" to model)
            }
        }
    }

    /**
     * A single player is reused for every picked file: initMusic resets it, and it is released
     * only in onDestroy.
     */
    private val mMediaPlayer = MediaPlayer()
    private lateinit var mMediaModel: MediaModel
    private lateinit var mTransformType: TransformTypeModel

    /**
     * Playback position in milliseconds, saved by onPause and restored by onResume.
     */
    private var mMsec = 0

    // Updates the playback position; stops and rewinds once the selected range ends
    private val mHandler: Handler =
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // While the user drags the seek bar, ticks are skipped so the drag is not
                // overwritten by the player position.
                if (mIsTrackingTouch) {
                    return
                }
                val msec = mMediaPlayer.currentPosition
                if (mMediaPlayer.isPlaying && msec < mEndTime) {
                    tv_play.text = "播放：" + MediaUtils.updateTime3(msec)
                    // The seek bar is relative to the range: with a range of 2000..9000 and the
                    // player at 5000, progress is 3000.
                    sb_music.progress = msec - mStartTime
                } else if (msec >= mEndTime) {
                    // Only the end of the range rewinds; a pause, or a seek made while paused,
                    // stays.
                    if (mMediaPlayer.isPlaying) {
                        mMediaPlayer.pause()
                    }
                    mMediaPlayer.seekTo(mStartTime)
                    qib_play.setImageResource(R.mipmap.audio_icon_play)
                    tv_play.text = "播放：" + MediaUtils.updateTime3(mStartTime)
                    sb_music.progress = 0
                }
            }
        }

    override fun getContentViewId(): Int {
        return R.layout.activity_audio_format
    }

    override fun init() {

        topBar.setTitle("音频格式转换")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        // Without a model the activity finishes before any player or view setup.
        mMediaModel = intent.getParcelableExtra("Model") ?: run {
            finish()
            return
        }

        initMusic()

        // Swipe-back is switched off only when the content root's first child is a
        // SwipeBackLayout.
        val contentView = findViewById<View>(android.R.id.content) as? ViewGroup
        if (contentView?.getChildAt(0) is SwipeBackLayout) {
            (contentView.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }

        // Posted to the view's queue, so refreshView runs after init has returned.
        crop_view.post {
            crop_view.refreshView()
        }

        val launcher = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                val model = result.resultData[0]
                // Picking the same path again is ignored; a different file clears mIsPrepared so
                // the prepared block resets the range for it.
                if (mMediaModel.path != model.path) {
                    mMediaModel = model
                    mIsPrepared = false
                    initMusic()
                }
            }
        }
        ll_music.setOnClickListener { launcher.launch(PickerMediaParameter().audio()) }
        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    /**
     * Crop range in milliseconds of the current file, set from the prepared block and
     * onUpdateTime.
     */
    var mStartTime = 0
    var mEndTime = 0

    private var mIsPrepared = false

    private fun initMusic() {
        // reset lets the same player take a new data source when the user picks another file.
        mMediaPlayer.reset()
        mMediaPlayer.setDataSource(mMediaModel.path)
        mMediaPlayer.isLooping = false
        mMediaPlayer.prepare()
        mMediaPlayer.setOnPreparedListener {
            // Guarded by mIsPrepared, so this setup and the range reset happen once per loaded
            // file.
            if (!mIsPrepared) {
                val time = MediaUtils.updateTime3(mMediaPlayer.duration)
                tv_crop.text = "已选：$time"
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部：$time"
                tv_time1.text = "00:00:00"
                tv_time2.text = time
                sb_music.max = mMediaPlayer.duration
                sb_music.progress = 0
                crop_view.setListener(mMediaPlayer.duration, this)
                // The crop range starts as the whole track: 0 to the duration.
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
        // Starting playback also starts the tick schedule; pausing leaves it running, and the
        // handler then sees isPlaying false.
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
                tv_time1.text = MediaUtils.updateTime3(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = false
                // Progress is an offset into the range: with start 2000 and progress 3000, the
                // player seeks to 5000.
                mMediaPlayer.seekTo(sb_music.progress + mStartTime)
            }

        })

        val typeAdapter = TransformTypeAdapter()
        // The adapter's initially checked type is the default target until an item click changes
        // it.
        mTransformType = typeAdapter.getCheckData()
        typeAdapter.setOnItemClickListener { _, _, position ->
            if (typeAdapter.updateCheckPosition(position)) {
                mTransformType = typeAdapter.getItem(position)
            }
        }
        // Four columns, with 0 dp and 10 dp spacing passed to the decoration.
        recycler_transform.layoutManager = GridLayoutManager(this, 4)
        recycler_transform.addItemDecoration(
            GridSpaceItemDecoration(
                4,
                QMUIDisplayHelper.dp2px(mContext, 0),
                QMUIDisplayHelper.dp2px(mContext, 10)
            )
        );
        (recycler_transform.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_transform.adapter = typeAdapter

        qib_save.setOnClickListener {
            // Case-insensitive, so a file ending ".MP3" with type "mp3" is treated as already in
            // that format.
            if (mMediaModel.path.endsWith(mTransformType.type, ignoreCase = true)) {
                showNormalTip(topBar, "未改变格式，无需转换")
                return@setOnClickListener
            }
            // Ranges shorter than one second, for example 2000..2800, are rejected before any
            // permission request.
            if (mEndTime - mStartTime < 1000) {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
                return@setOnClickListener
            }
            MyPermissionsUtils.requestPermissionsTurn(
                this@FormatAudioActivity,
                object : MyPermissionsUtils.HavePermissionListener {
                    override fun havePermission() {
                        // Conversion starts only from adCloseCallBack, after this ad is closed.
                        showVideoAd()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Executor for the 50 ms ticks; stopSchedule(false) replaces it with a fresh one, and
     * stopSchedule(true) leaves it null.
     */
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    private var mIsStartScheduled: Boolean = false
    private var mIsTrackingTouch: Boolean = false

    private fun startSchedule() {
        if (mIsStartScheduled) {
            return
        }
        // Set first so stopSchedule does not return early; its finally block then creates the
        // executor that is used below.
        mIsStartScheduled = true
        stopSchedule(false)
        // stopSchedule clears the flag; the new executor is running from here on
        mIsStartScheduled = true
        // The task only sends message 0; all player and view access happens on the main looper in
        // handleMessage.
        mScheduled!!.scheduleAtFixedRate({
            mHandler.sendEmptyMessage(0)
        }, 0, 50, TimeUnit.MILLISECONDS)
    }

    private fun stopSchedule(isDestroy: Boolean) {
        if (!mIsStartScheduled) {
            return
        }
        mIsStartScheduled = false
        try {
            if (mScheduled != null) {
                mScheduled!!.shutdown()
                mScheduled = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // A non-destroy stop always leaves a new, idle executor, which is why startSchedule
            // can use mScheduled!!.
            if (!isDestroy) {
                mScheduled = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    /**
     * CropView callback with the new range; only a changed start moves the player, so dragging the
     * end leaves playback in place.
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
        tv_play.text = "播放：" + MediaUtils.updateTime3(mStartTime)
        // The seek bar max becomes the range length: 2000..9000 gives max 7000, matching the
        // offsets used in the handler and onStopTrackingTouch.
        sb_music.max = mEndTime - mStartTime
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted to run on topBar's message queue, so save starts after adCloseCallBack has
        // returned.
        topBar.post {
            save()
        }
    }

    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null

    private fun save() {
        showLoadingC("转换中")
        // The output name is random and uses the lowercased type as its extension, so the source
        // file is never the target.
        val path = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + "." +
                mTransformType.type.lowercase(Locale.CHINA)
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(mMediaModel.path)
        commandList.append("-ss")
        // -ss and -t in seconds with the milliseconds kept: 2500..9800 ms gives -ss 2.5 and -t 7.3.
        commandList.append((mStartTime / 1000.0).toString())
        commandList.append("-t")
        commandList.append(((mEndTime - mStartTime) / 1000.0).toString())
        // Extra arguments from the format are split on single spaces and placed between -t and the
        // output path.
        mTransformType.cmd?.split(" ")?.forEach {
            commandList.append(it)
        }
        commandList.append(path)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            // On success the new file is registered with the system media store, an
            // UpdateDataEvent is posted and the activity closes.
            override fun onFinish() {
                println("Transform-onFinish")
                hideLoading()
                MediaUtils.refreshSystemMedia(mContext, path)
                EventBus.getDefault().post(UpdateDataEvent())
                Toast.makeText(
                    this@FormatAudioActivity,
                    "已保存", Toast.LENGTH_SHORT
                ).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Transform-progress: $progress")
            }

            override fun onCancel() {
                println("Transform-onCancel")
            }

            // On failure the loading dialog closes and the activity stays open, so the user can
            // try again.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribe(mRxFFmpegSubscriber)
    }

    override fun onResume() {
        super.onResume()
        // mMsec is the position onPause recorded, playing or not.
        mMediaPlayer.seekTo(mMsec)
    }

    override fun onPause() {
        // Recorded before pausing so onResume returns to the same point; the play icon is reset
        // because playback does not resume by itself.
        mMsec = mMediaPlayer.currentPosition;
        if (mMediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.audio_icon_play)
            mMediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // true means no new executor is created after the old one is shut down.
        stopSchedule(true)
        // Disposing the subscriber keeps a conversion still running from calling back into the
        // destroyed activity.
        mRxFFmpegSubscriber?.dispose()
        // No tick may reach the player once it is released.
        mHandler.removeCallbacksAndMessages(null)
        mMediaPlayer.release()
    }
}
