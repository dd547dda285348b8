/*
 * Lets the user mark a time range in an audio file, preview it, pick a sample rate and bit rate,
 * and export that range with FFmpeg as a new mp3. One MediaPlayer plays the file, and CropView
 * reports range changes through onUpdateTime into mStartTime and mEndTime. The seek bar, the tick
 * handler and the export command all read those two values. While playback runs, a 50 ms timer
 * posts to a main-thread handler that moves the seek bar and rewinds at the range end. Saving
 * needs a range of at least one second, a storage permission and showVideoAd, and the export
 * itself starts from adCloseCallBack.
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
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.adapter.AdjustAdapter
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
import org.jetbrains.anko.startActivity

/**
 * Implements CropView.Listener so the crop view can push range changes into onUpdateTime.
 */
class AdjustActivity : AdActivity(),CropView.Listener {

    private lateinit var mMediaModel: MediaModel

    /**
     * One player serves the whole screen: picking another file resets and reuses it, and only
     * onDestroy releases it.
     */
    private val mMediaPlayer = MediaPlayer()

    private var mIsStartScheduled = false
    /**
     * True while the user drags the seek bar, so the ticks don't overwrite the thumb the finger is
     * moving.
     */
    private var mIsTrackingTouch = false
    /**
     * Guards the one-time setup in the prepared listener; it is cleared when a new file is picked
     * so the setup runs again.
     */
    private var mIsPrepared = false
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    /**
     * Ticks come from the executor's threads, but this handler runs on the main looper, so it can
     * touch views. The seek bar counts from the range start: with a range of 5000–20000 ms and the
     * player at 8000 ms, progress is 3000.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (mIsTrackingTouch) {
                return
            }
            // The timer keeps running while paused, so each tick first checks isPlaying and the
            // range end before it moves anything.
            val currentPosition = mMediaPlayer.currentPosition
            if (mMediaPlayer.isPlaying && currentPosition < mEndTime) {
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.updateTime3(currentPosition)}"
                findViewById<SeekBar>(R.id.sb_music).progress = currentPosition - mStartTime
            } else if (currentPosition >= mEndTime) {
                // Only the end of the range rewinds; a pause, or a seek made while paused, stays.
                if (mMediaPlayer.isPlaying)
                    mMediaPlayer.pause()
                mMediaPlayer.seekTo(mStartTime)
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.audio_icon_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.updateTime3(mStartTime)}"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
            }
        }
    }

    override fun getContentViewId() = R.layout.activity_adjust

    /**
     * Finishes at once when no MediaModel extra is present, because mMediaModel is lateinit and
     * initMusic reads it.
     */
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("参数调整")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        val model = intent.getParcelableExtra<MediaModel>(EXTRA_NAME)
        if (null == model) {
            finish()
            return
        }
        mMediaModel = model

        initMusic()

        // Turns off QMUI swipe-back when the content root's first child is a SwipeBackLayout, so a
        // horizontal swipe does not leave the page.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            (((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0))!!
                    as SwipeBackLayout).setEnableSwipeBack(false)
        }

        // Deferred to the view's message queue so refreshView runs once the view is attached.
        findViewById<CropView>(R.id.crop_view).post {
            findViewById<CropView>(R.id.crop_view).refreshView()
        }

        // registerForActivityResult must be called before the activity is started. Only the first
        // picked item is used, and picking the same path again keeps the current range and player
        // state.
        val launcher = registerForActivityResult(PickerMediaContract()) { mediaResult ->
            if (mediaResult.isPicker) {
                val mediaModel = mediaResult.getResultData()[0]
                if (mMediaModel.path != mediaModel.path) {
                    mMediaModel = mediaModel
                    mIsPrepared = false
                    initMusic()
                }
            }
        }
        findViewById<LinearLayout>(R.id.ll_music).setOnClickListener {
            launcher.launch(PickerMediaParameter().audio())
        }


        showSecondPageAd_TwoBanner(findViewById(R.id.bannerView), findViewById(universal.watermark.removal.elf.R.id.bannerView2))

    }

    /**
     * Resets the shared player, loads the current model's path and prepares it synchronously, then
     * (re)installs every listener. Calling it again replaces the earlier listeners rather than
     * adding new ones. Any exception is rethrown to the caller.
     */
    private fun initMusic() {
        try {
            mMediaPlayer.reset()
            mMediaPlayer.setDataSource(mMediaModel.path)
            mMediaPlayer.isLooping = false
            mMediaPlayer.prepare()

            mMediaPlayer.setOnPreparedListener {
                // Runs the one-time setup per data source: labels, seek bar range, crop view
                // range, and the initial range, the whole file.
                if (!mIsPrepared) {
                    val time = MediaUtils.updateTime3(mMediaPlayer.duration)

                    findViewById<TextView>(R.id.tv_crop).text = "已选：$time"
                    findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                    findViewById<TextView>(R.id.tv_all).text = "全部：$time"
                    findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                    findViewById<TextView>(R.id.tv_time2).text = time
                    // The bar starts out covering the whole file; onUpdateTime later shrinks max
                    // to the range length.
                    findViewById<SeekBar>(R.id.sb_music).max = mMediaPlayer.duration
                    findViewById<SeekBar>(R.id.sb_music).progress = 0
                    findViewById<CropView>(R.id.crop_view).setListener(mMediaPlayer.duration, this@AdjustActivity)

                    mStartTime = 0
                    mEndTime = mMediaPlayer.duration

                    mIsPrepared = true
                }
            }

            mMediaPlayer.setOnCompletionListener {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.audio_icon_play)
                // The file's end rewinds to the range start, as the range's end does.
                mMediaPlayer.seekTo(mStartTime)
            }

            findViewById<TextView>(R.id.tv_title).text = mMediaModel.name
            // 点击播放或停止事件
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
                if (mMediaPlayer.isPlaying) {
                    findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.audio_icon_play)
                    mMediaPlayer.pause()
                } else {
                    findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.audio_icon_pause)
                    mMediaPlayer.start()
                    startSchedule()
                }
            }
            findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // progress is relative to the range start, so this label shows the offset into
                    // the range, not the file position.
                    findViewById<TextView>(R.id.tv_time1).text = MediaUtils.updateTime3(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    mIsTrackingTouch = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    mIsTrackingTouch = false
                    // Converts the relative progress back to a file position, e.g. range start
                    // 5000 ms and progress 3000 gives a seek to 8000 ms.
                    mMediaPlayer.seekTo(mStartTime + findViewById<SeekBar>(R.id.sb_music).progress)
                }
            })

            // 采样率设置
            findViewById<QMUIAlphaTextView>(R.id.qtv_ar).setOnClickListener{ showArDialog() }
            // 比特率设置
            findViewById<QMUIAlphaTextView>(R.id.qtv_ab).setOnClickListener{ showAbDialog() }
            // 保存
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
                // Example: a range of 5000–5800 ms is 800 ms, below 1000, so the tip shows and
                // nothing is saved.
                if (mEndTime - mStartTime < 1000) showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "裁剪时长最短1秒钟")
                else {
                    MyPermissionsUtils.requestPermissionsTurn(this@AdjustActivity,
                        object :MyPermissionsUtils.HavePermissionListener{
                            override fun havePermission() { showVideoAd() }},
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    )
                }
            }
        }catch (e: Throwable) { throw e }
    }

    /**
     * The mIsStartScheduled guard keeps repeated play taps from scheduling more than one timer.
     */
    private fun startSchedule() {
        if (mIsStartScheduled) return
        // The flag must be set before stopSchedule, which only acts when it is true. stopSchedule
        // then clears the flag, shuts down any previous executor, and creates a new one. Without
        // this, mScheduled stays null and nothing ticks. It is set again after, so onDestroy's
        // stopSchedule stops the timer.
        mIsStartScheduled = true
        stopSchedule(false)
        mIsStartScheduled = true

        // The first run is immediate, then every 50 ms; each run only enqueues message 0, and the
        // handler does the work.
        mScheduled?.scheduleAtFixedRate(
            { mHandler.sendEmptyMessage(0) }, 0,
            50, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Acts only when a timer is marked started. With isDestroy false it leaves a fresh executor,
     * with a core pool of 2, ready for the next schedule; with isDestroy true it leaves mScheduled
     * null.
     */
    private fun stopSchedule(isDestroy: Boolean) {
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                mScheduled?.shutdown()
                mScheduled = null
            } catch (e: Exception) { e.printStackTrace() }
            finally { if (!isDestroy) mScheduled = ScheduledThreadPoolExecutor(2) }
        }
    }

    // 当前裁剪左右两端游标时间
    private var mStartTime = 0
    /**
     * Both values are in milliseconds of the file. The prepared listener sets them to 0 and the
     * duration, and then only onUpdateTime changes them.
     */
    private var mEndTime = 0
    /**
     * Only a change of the start seeks the player, to the new start; a change of the end alone
     * keeps the play position. Example: 5000 and 20000 make the bar's max 15000 and the labels
     * show a length of 15000 ms.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (mStartTime != startTime){
            mStartTime = startTime
            mMediaPlayer.seekTo(startTime)
        }
        if (mEndTime != endTime) {
            mEndTime = endTime
        }
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.updateTime3(mEndTime - mStartTime)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.updateTime3(mStartTime)}"
        // 裁剪区间发生变化，更新进度条信息
        findViewById<SeekBar>(R.id.sb_music).max = mEndTime - mStartTime
    }

    private var mArDialog: BottomSheetDialog? = null
    /**
     * Index into the sample-rate list below, so 1 selects "44100".
     */
    private var mArPosition = 1 //默认是这个选项
    /**
     * Builds the dialog and its adapter once and reuses them. Tapping a row only moves the
     * adapter's check; the choice is kept in mArPosition and the qtv_ar label only on confirm.
     * Cancel leaves them unchanged, and the next show reapplies mArPosition, which discards a
     * tapped but unconfirmed row.
     */
    private fun showArDialog() {
        if (mArDialog == null) {
            mArDialog = BottomSheetDialog(this@AdjustActivity, R.style.CustomDialog)
            mArDialog?.setContentView(R.layout.dialog_adjust)
            mArDialog?.findViewById<TextView>(R.id.tv_title)?.text = "音频采样率"
            val adapter = AdjustAdapter(arrayListOf(
                "48000","44100","32000",
                "24000","22050","16000",
                "11025", "8000"))
            adapter.setOnItemClickListener { _: BaseQuickAdapter<*, *>, _: View, position: Int ->
                adapter.updateCheckPosition(position)
            }
            mArDialog?.findViewById<RecyclerView>(R.id.recycler_adjust)?.layoutManager = LinearLayoutManager(this@AdjustActivity)
            mArDialog?.findViewById<RecyclerView>(R.id.recycler_adjust)?.adapter = adapter
            mArDialog?.dismissWithAnimation = true
            mArDialog?.findViewById<QMUIAlphaImageButton>(R.id.qib_cancel)?.setOnClickListener {
                if (mArDialog?.isShowing!!) mArDialog?.cancel()
            }
            mArDialog?.findViewById<QMUIAlphaImageButton>(R.id.qib_sure)?.setOnClickListener{
                if (mArDialog?.isShowing!!) {
                    mArDialog?.cancel()
                    mArPosition = adapter.getBaseCheckPosition()
                    findViewById<QMUIAlphaTextView>(R.id.qtv_ar).text = adapter.getCheckData()
                }
            }
        }
        if (!mArDialog?.isShowing!!) {
            mArDialog?.show()
            ((mArDialog?.findViewById<RecyclerView>(R.id.recycler_adjust)?.adapter) as AdjustAdapter)
                .updateCheckPosition(mArPosition)
        }
    }

    private var mAbDialog: BottomSheetDialog? = null
    /**
     * Index into the bit-rate list below, so 2 selects "64 kbit/s".
     */
    private var mAbPosition = 2 //默认是这个选项
    /**
     * Same pattern as showArDialog: built once, confirmed into mAbPosition and the qtv_ab label,
     * and the stored check is restored on each show.
     */
    private fun showAbDialog() {
        if (mAbDialog == null) {
            mAbDialog = BottomSheetDialog(this@AdjustActivity, R.style.CustomDialog)
            mAbDialog?.setContentView(R.layout.dialog_adjust)
            mAbDialog?.findViewById<TextView>(R.id.tv_title)?.text = "音频比特率"
            val adapter = AdjustAdapter(arrayListOf(
                "16 kbit/s","32 kbit/s","64 kbit/s","96 kbit/s",
                "128 kbit/s","160 kbit/s","192 kbit/s", "256 kbit/s"))
            adapter.setOnItemClickListener { _: BaseQuickAdapter<*, *>, _: View, position: Int ->
                adapter.updateCheckPosition(position)
            }
            mAbDialog?.findViewById<RecyclerView>(R.id.recycler_adjust)?.layoutManager = LinearLayoutManager(this@AdjustActivity)
            mAbDialog?.findViewById<RecyclerView>(R.id.recycler_adjust)?.adapter = adapter
            mAbDialog?.dismissWithAnimation = true
            mAbDialog?.findViewById<QMUIAlphaImageButton>(R.id.qib_cancel)?.setOnClickListener {
                if (mAbDialog?.isShowing!!) mAbDialog?.cancel()
            }
            mAbDialog?.findViewById<QMUIAlphaImageButton>(R.id.qib_sure)?.setOnClickListener{
                if (mAbDialog?.isShowing!!) {
                    mAbDialog?.cancel()
                    mAbPosition = adapter.getBaseCheckPosition()
                    findViewById<QMUIAlphaTextView>(R.id.qtv_ab).text = adapter.getCheckData()
                }
            }
        }
        if (!mAbDialog?.isShowing!!) {
            mAbDialog?.show()
            ((mAbDialog?.findViewById<RecyclerView>(R.id.recycler_adjust)?.adapter) as AdjustAdapter)
                .updateCheckPosition(mAbPosition)
        }
    }

    /**
     * save is posted to the top bar's queue, so it runs after the current callback has returned.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        findViewById<QMUITopBarLayout>(R.id.topBar).post{
            save()
        }
    }

    /**
     * Builds "-i path -ss start -t length -ar rate -ab bitrate out.mp3". Placed after -i, -ss
     * seeks in the output, and the .mp3 name selects the output format. Example: 5000–20000 ms
     * gives -ss 5.0 and -t 15.0. The rate and bit rate are read from the two labels, so the
     * labels' text is what gets exported.
     */
    private fun save() {
        showLoadingC("调整中")
        val savePath = "${App.getContext().getAudioPath()}/${FileUtils.getRandomFileName()}.mp3"
        val command = RxFFmpegCommandList()
        command.append("-i")
        command.append(mMediaModel.path)
        // 裁剪
        command.append("-ss"); command.append("${mStartTime / 1000.0}")
        command.append("-t"); command.append("${(mEndTime - mStartTime) / 1000.0}")
        // 调整
        command.append("-ar"); command.append(findViewById<QMUIAlphaTextView>(R.id.qtv_ar).text.toString())
        // ffmpeg's unit, for example "128 kbit/s" becomes "128k".
        command.append("-ab"); command.append(findViewById<QMUIAlphaTextView>(R.id.qtv_ab).text.toString().replace(" kbit/s", "k"))
        command.append(savePath)

        // Kept in a field so onDestroy can dispose it if the page closes while FFmpeg is still
        // running.
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // Tells the system media store about the new file before the toast and finish.
                MediaUtils.refreshSystemMedia(mContext , savePath)
                Toast.makeText(this@AdjustActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Adjust-progress: $progress")
            }

            override fun onCancel() { println("Adjust-onCancel") }

            // Hides the loading view and stays on the page, so the user can change the settings
            // and save again.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar),
                    "音频有误或已被处理过！")
            }
        }

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(command.build()).subscribe(mRxFFmpegSubscriber)
    }

    companion object {
        private const val EXTRA_NAME = "Model"
        /**
         * The model travels as an intent extra under EXTRA_NAME; a null context starts nothing.
         */
        fun show(context: Context?, model: MediaModel) {
            context?.startActivity<AdjustActivity>(EXTRA_NAME to model)
        }
    }

    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null

    override fun onResume() {
        super.onResume()
        // mMsec is the position onPause recorded, playing or not.
        mMediaPlayer.seekTo(mMsec)
    }

    private var mMsec = 0
    /**
     * Records the position before pausing, so onResume returns to the same spot even though the
     * player stays paused.
     */
    override fun onPause() {
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.audio_icon_play)
            mMediaPlayer.pause()
        }
        super.onPause()
    }

    /**
     * Order matters: stop the timer without creating another executor, cancel any export, drop
     * queued ticks, and only then release the player.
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
