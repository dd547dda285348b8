/*
 * Lets the user convert one or more received videos to a chosen container format. The first video
 * plays as a preview, and tapping save shows a video ad. Once the ad closes, `adCloseCallBack`
 * resets `checkPos` and calls `change`. `change` runs an FFmpeg command for `list[checkPos]`, and
 * the callback from `callback` advances `checkPos` and calls `change` again, so files convert one
 * at a time in list order. The progress-dialog and `RxFFmpegSubscriber` helpers route results into
 * the overridable `doVideoSuccess` and `doVideoFail` hooks.
 */
package com.aldenex.removal.elf.ui.second

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.adapter.TypesAdapter
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.space.GridSpaceItemDecoration
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.xiao.nicevideoplayer.NiceUtil
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_video_format.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class FormatVideoActivity : AdActivity() {

    /**
     * Set by `getRxFFmpegSubscriber` and disposed in `onDestroy`; it stays null if that method is
     * never called.
     */
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Null whenever no dialog exists; `showProgressDialog` always builds a fresh instance.
     */
    private var mProgressDialog: Dialog? = null
    private var mVideoPlayerView: NiceVideoFilterPlayer? = null
    private var mVoiceBtn: QMUIAlphaImageButton? = null
    private var mPlayBtn: QMUIAlphaImageButton? = null
    private var mTimeView: TextView? = null
    /**
     * Volume restored when unmuting; if the player starts at 0, it becomes half the maximum.
     */
    private var mCurrentVolume: Int = 0

    /**
     * Grid positions index this list, and its first entry matches the default value of `type`.
     */
    private val types = arrayListOf("MP4", "M4V", "MOV", "MKV", "AVI", "FLV")

    private lateinit var typesAdapter: TypesAdapter

    /**
     * Used as the output file's extension in `change`.
     */
    var type = "MP4"
    var list = arrayListOf<MediaModel>()
    /**
     * Index into `list` of the file being converted; it goes up once per finished or failed file,
     * and the batch ends when it equals `list.size`.
     */
    var checkPos = 0

    companion object {
        /**
         * Does nothing for a null context; the list travels under the "paths" key that `init`
         * reads back.
         */
        fun show(context: Context?, data: List<MediaModel>) {
            context?.let {
                context.startActivity<FormatVideoActivity>("paths" to data)
            }
        }
    }

    override fun init() {
        topBar.setTitle("视频格式转换")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // The `as` cast throws if the "paths" extra is missing.
        list = intent.getParcelableArrayListExtra<MediaModel>("paths") as ArrayList<MediaModel>

        typesAdapter = TypesAdapter(types)
        // The clicked position picks both the new `type` and the highlighted cell.
        typesAdapter.setOnItemClickListener { _, _, position ->
            type = typesAdapter.getItem(position)
            typesAdapter.updateCheckPosition(position)
        }

        // Four columns, so the six formats fill two rows; the decoration's span count of 4 must
        // match.
        recycler_format.layoutManager = GridLayoutManager(mContext, 4)
        recycler_format.addItemDecoration(
            GridSpaceItemDecoration(
                4,
                QMUIDisplayHelper.dp2px(mContext, 9),
                QMUIDisplayHelper.dp2px(mContext, 10)
            )
        )
        recycler_format.adapter = typesAdapter

        // Must run after `list` is assigned, because it previews `list[0]`.
        initVideoPlayerView()

        // Conversion does not start here; it starts from `adCloseCallBack` after the ad closes.
        qib_save.setOnClickListener {
            showVideoAd()
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posting onto the view queues the loading UI and the first conversion on the main thread.
        topBar.post {
            showLoading("格式转换中...")
            // Restarting at 0 lets a second save convert the whole list again.
            checkPos = 0
            change()
        }
    }

    /**
     * Converts only the file at `checkPos`; the callbacks chain the next call. With three files,
     * `checkPos` runs 0, 1, 2, then reaches 3 and the batch stops.
     */
    fun change() {
        GlobalScope.launch {
            // A random name avoids overwriting earlier outputs; for example, type "MKV" gives a
            // path under `videoPath` ending in ".MKV".
            val path =
                App.getContext().videoPath + "/转换" + FileUtils.getRandomFileName() + "." + type
            // Relies on `list` being non-empty, which `initVideoPlayerView` already requires
            // through `list[0]`.
            val fileModel = list[checkPos]
            val cmd = FFmpegUtils.transformVideo(fileModel.path, path)
            FFmpegCommand.runCmd(cmd, callback("格式转换完成", path))
        }
    }

    /**
     * Each call binds a new callback to one output path, so every file reports its own target.
     */
    private fun callback(msg: String, targetPath: String): CommonCallBack {
        return object : CommonCallBack() {
            override fun onStart() {
                Log.d("FFmpegCmd", "onStart")
            }

            override fun onComplete() {
                Log.d("FFmpegCmd", "onComplete")
                // Incremented before switching to the UI thread, so the check below already sees
                // the count of finished files.
                checkPos++
                runOnUiThread {

                    // Appending rather than replacing makes the text list every saved output.
                    tv_savePath.append("保存地址：$targetPath\n")
                    // Lets media scanners pick up the new file.
                    MediaUtils.refreshSystemMedia(mActivity, targetPath)
                    // True only after the last file, at which point the activity closes.
                    if (checkPos == list.size) {
                        hideLoading()
                        showToast("转换成功")
                        finish()
                        tv_savePath.setOnClickListener {
                            if (!TextUtils.isEmpty(targetPath)) {
                                App.getContext().copyText(targetPath)
                                Toast.makeText(mActivity, "复制成功！", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        // Otherwise the next file in the list starts.
                        change()
                    }

                }
            }


            override fun onCancel() {
                Log.d("FFmpegCmd", "Cancel")
            }

            /**
             * Advances checkPos on the UI thread and goes on with the next file; the loading is
             * hidden after the last.
             */
            override fun onError(errorCode: Int, errorMsg: String) {
                runOnUiThread {
                    showToast("格式不支持或该视频已经是所转格式")
                    checkPos++
                    if (checkPos == list.size) hideLoading() else change()
                }
                Log.d("FFmpegCmd", "onError")
            }

            /**
             * Progress is ignored; the loading view stays as shown by `adCloseCallBack`.
             */
            override fun onProgress(progress: Int, pts: Long) {}
        }
    }


    /**
     * Binds the preview views, wires the controller's state handling to the buttons and hooks, and
     * starts playback when `isPlay()` allows.
     */
    private fun initVideoPlayerView() {
        mVideoPlayerView = findViewById(universal.watermark.removal.elf.R.id.video_player)
        mVoiceBtn = findViewById(R.id.qib_voice)
        mPlayBtn = findViewById(universal.watermark.removal.elf.R.id.qib_play)
        mTimeView = findViewById(R.id.tv_time)


        mVideoPlayerView?.setController(object : NoneVideoPlayerController(this) {
            override fun onPlayStateChanged(playState: Int) {
                // raw player state codes
                when (playState) {
                    3, 5 -> {
                        mPlayBtn?.isSelected = true
                        playStart()
                    }
                    4, 6 -> {
                        mPlayBtn?.isSelected = false
                        playPause()
                    }
                    -1, 7 -> {
                        // When `isLoop()` is true the play button stays selected, because playback
                        // starts over.
                        cancelUpdateProgressTimer()
                        if (!isLoop()) {
                            mPlayBtn?.isSelected = false
                        }
                        playCompleted()
                    }
                    2 -> {
                        startUpdateProgressTimer()
                        loadTotalTime()
                    }
                    8 -> {
                        loadVideoSize()
                    }
                }
            }

            // Writes position and duration, each formatted by `NiceUtil.formatTime`, as
            // "position/duration" into the time view.
            override fun updateProgress() {
                mTimeView?.let {
                    val duration = mNiceVideoPlayer.getDuration()
                    val position = mNiceVideoPlayer.getCurrentPosition()

                    it.text = NiceUtil.formatTime(position) + "/" +
                            NiceUtil.formatTime(duration)
                }

            }
        })
        mVideoPlayerView?.loop(isLoop())
        // Only the first file is previewed, even when several were passed in.
        if (isPlay()) {
            val path = list[0].path
            playVideo(path)
        }
    }

    /**
     * 如果该页面有视频播放，请在Activity或Fragment的相应生命周期中调用VideoPlayer的releaseVideoPlayer、
     * resume、pause等方法释放内存
     */
    override fun onPause() {
        super.onPause()
        mVideoPlayerView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, so anything in the temp cache folder does not outlive this
        // screen.
        FileUtils.deleteFolder(App.getContext().cacheTempPath)
        mRxFFmpegSubscriber?.dispose()
        mVideoPlayerView?.release()
    }

    protected fun playVideo(path: String) {

        //设置videoplayer数据源
        mVideoPlayerView?.setUpStart(path)
        // Example: with volume 0 and a maximum of 15, `mCurrentVolume` becomes 7 through integer
        // division and the voice button shows as muted.
        mCurrentVolume = mVideoPlayerView?.volume ?: 0
        if (mCurrentVolume == 0) {
            mCurrentVolume = (mVideoPlayerView?.maxVolume ?: 0) / 2
            mVoiceBtn?.isSelected = true
        }

        mVoiceBtn?.setOnClickListener {
            // A selected voice button means muted; a click toggles between 0 and `mCurrentVolume`.
            if (it.isSelected) {
                mVideoPlayerView?.volume = mCurrentVolume
                it.isSelected = false
            } else {
                mVideoPlayerView?.volume = 0
                it.isSelected = true
            }
        }
        mPlayBtn?.setOnClickListener {
            // Buffering also counts as playing here, so a tap during buffering pauses instead of
            // restarting.
            if (mVideoPlayerView?.isPlaying == true || mVideoPlayerView?.isBufferingPlaying == true) {
                mVideoPlayerView?.pause()
            } else {
                mVideoPlayerView?.restart()
            }
        }
    }

    /**
     * Defaults that start preview playback and looping.
     */
    protected open fun isPlay(): Boolean {
        return true
    }

    protected open fun isLoop(): Boolean {
        return true
    }

    protected open fun loadTotalTime() {}

    protected open fun playStart() {}

    protected open fun playPause() {}

    protected open fun playCompleted() {}

    protected open fun loadVideoSize() {}

    /**
     * Each call replaces the stored subscriber, so `onDestroy` disposes only the latest one.
     * Error, finish and cancel all close the dialog before any hook runs.
     */
    protected fun getRxFFmpegSubscriber(savePath: String): RxFFmpegSubscriber {
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onError(message: String) {
                hideProgressDialog()
                doVideoFail(message)
            }

            override fun onFinish() {
                hideProgressDialog()
                doVideoSuccess(savePath)
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                updateProgressDialog(progress)
            }

            override fun onCancel() {
                hideProgressDialog()
            }
        }
        return mRxFFmpegSubscriber!!
    }

    /**
     * Dismisses any dialog still showing and builds a new one that can't be cancelled by the user.
     * An empty title keeps the layout's own title text.
     */
    protected fun showProgressDialog(title: String = "", progress: Int = 0) {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }
        mProgressDialog = null
        mProgressDialog = Dialog(mContext, R.style.CustomDialog)
        mProgressDialog!!.setContentView(R.layout.dialog_progress)
        if (title.isNotEmpty()) {
            mProgressDialog?.findViewById<TextView>(R.id.tv_dialog_title)?.text = title
        }
        mProgressDialog?.findViewById<ProgressBar>(R.id.progress_bar_dialog)?.progress = progress
        mProgressDialog?.setCanceledOnTouchOutside(false)
        mProgressDialog?.setCancelable(false)
        mProgressDialog?.show()
    }

    /**
     * If no dialog is showing, the first progress value creates one.
     */
    protected fun updateProgressDialog(progress: Int) {
        if (null != mProgressDialog && mProgressDialog!!.isShowing) {
            mProgressDialog?.findViewById<ProgressBar>(R.id.progress_bar_dialog)?.progress = progress
        } else {
            showProgressDialog(progress = progress)
        }
    }

    /**
     * Resetting to null makes the next `updateProgressDialog` build a fresh dialog.
     */
    protected fun hideProgressDialog() {
        if (null != mProgressDialog && mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }
        mProgressDialog = null
    }

    /**
     * Hooks called from the subscriber; empty here.
     */
    protected open fun doVideoSuccess(savePath: String) {}

    protected open fun doVideoFail(message: String) {}

    override fun getContentViewId(): Int {
        return R.layout.activity_video_format
    }
}
