/*
 * Base screen for a video editing step. It reads a single video path, a list of video paths and an
 * optional audio model from the launching intent, and closes itself when neither video source is
 * usable. Otherwise it sets up a top bar and an embedded filter player whose state callbacks drive
 * the play button and call open hooks that subclasses override. Tapping the complete button pauses
 * playback and then either exports at once or shows a video ad, whose close callback posts the
 * export. Export progress from an RxFFmpeg subscriber or a VideoHandle editor listener feeds one
 * shared progress dialog.
 */
package com.aldenex.removal.elf.ui.second

import VideoHandle.OnEditorListener

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.ad.AdConfig
import com.aldenex.removal.elf.model.AudioModel
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.xiao.nicevideoplayer.NiceUtil
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController

import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.io.File

import universal.watermark.removal.elf.R

abstract class BaseFunctionActivity : AdActivity() {
    protected var mVideo = ""  // 视频
    protected var mModel: AudioModel? = null  // 音乐

    // views
    private var mVideoPlayerView: NiceVideoFilterPlayer? = null
    private var mVoiceBtn: QMUIAlphaImageButton? = null
    private var mPlayBtn: QMUIAlphaImageButton? = null
    private var mTimeView: TextView? = null
    private var mTopBar: QMUITopBarLayout? = null


    /**
     * Volume restored when unmuting. playVideo sets it to the player's current volume, or to half
     * the maximum if the player started muted.
     */
    private var mCurrentVolume: Int = 0

    /**
     * Holds the latest subscriber so onDestroy can dispose it; each getRxFFmpegSubscriber call
     * replaces it.
     */
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * At most one dialog is held; showProgressDialog dismisses and replaces any dialog already
     * showing.
     */
    private var mProgressDialog: Dialog? = null

    protected lateinit var models: ArrayList<MediaModel>  // 文件列表(图片)
    protected lateinit var mVideos: ArrayList<String>  // 文件列表(视频)

    override fun init() {
        // 初始化数据
        mVideo = intent.getStringExtra(paramsVideo) ?: ""
        // Null when the extra is absent.
        mModel = intent.getSerializableExtra(paramsModel) as AudioModel?


        // video 数据
        mVideos = intent.getStringArrayListExtra(paramsVideos) ?: arrayListOf()
        // The screen stays open if the single path names an existing file or the list is
        // non-empty. For example, an empty mVideo with a two-item list passes, while a missing
        // file with an empty list shows a toast and finishes.
        if (mVideo.isEmpty() || !File(mVideo).exists()) {
            if (mVideos.isEmpty()) {
                Toast.makeText(this, "视频有误或不存在！", Toast.LENGTH_SHORT).show()
                finish()
                // Returning stops the view setup below from running on a finishing activity.
                return
            }
        }

        initTopBar()
        initVideoPlayerView()

    }

    private fun initTopBar() {
        mTopBar = findViewById(R.id.topBar)
        mTopBar?.addLeftBackImageButton()?.setOnClickListener { finish() }

        mTopBar?.addRightImageButton(
            com.aldenex.removal.elf.R.mipmap.ic_complete,
            com.aldenex.removal.elf.R.id.top_bar_right_image
        )?.setOnClickListener {
            // The play button is selected while playback runs, so a simulated tap goes through its
            // listener and pauses the video before export.
            if (mPlayBtn?.isSelected == true) mPlayBtn?.performClick()
            if (AdConfig.adDisable) {
                doExport()
            } else {
                showVideoAd()
            }
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted so that doExport runs on the UI thread after the ad close handling in super has
        // finished.
        mTopBar?.post { doExport() }
    }

    private fun initVideoPlayerView() {
        mVideoPlayerView = findViewById(R.id.video_player)
        mVoiceBtn = findViewById(com.aldenex.removal.elf.R.id.qib_voice)
        mPlayBtn = findViewById(R.id.qib_play)
        mTimeView = findViewById(com.aldenex.removal.elf.R.id.tv_time)
        // Maps the player's integer play states to button selection and the subclass hooks below;
        // unlisted states are ignored.
        mVideoPlayerView?.setController(object : NoneVideoPlayerController(this) {
            override fun onPlayStateChanged(playState: Int) {
                when (playState) {
                    2 -> {
                        startUpdateProgressTimer()
                        loadTotalTime()
                    }
                    // Both states mark the button selected and call playStart.
                    3, 5 -> {
                        mPlayBtn?.isSelected = true
                        playStart()
                    }
                    4, 6 -> {
                        mPlayBtn?.isSelected = false
                        playPause()
                    }
                    -1, 7 -> {
                        cancelUpdateProgressTimer()
                        if (!isLoop()) mPlayBtn?.isSelected = false
                        playCompleted()
                    }
                    8 -> {
                        loadVideoSize()
                    }
                    else -> {
                    }
                }
            }

            override fun updateProgress() {
                mTimeView?.let {
                    val position: Long = mNiceVideoPlayer.currentPosition
                    val duration: Long = mNiceVideoPlayer.duration
                    // Shows position and duration as "position/duration" through
                    // NiceUtil.formatTime.
                    it.text = "${NiceUtil.formatTime(position)}/${NiceUtil.formatTime(
                        duration
                    )}"
                }
            }
        })
        // Looping is set before the optional autoplay, so the first run already follows isLoop.
        mVideoPlayerView?.loop(isLoop())
        if (isPlay()) playVideo()
    }

    /**
     * 是否循环播放默认是
     */
    protected open fun isLoop(): Boolean {
        return true
    }

    /**
     * 是否播放
     */
    protected open fun isPlay(): Boolean {
        return true
    }

    /**
     * Defaults to the intent video. Each call sets up the player again and rebinds both button
     * listeners.
     */
    protected fun playVideo(path: String = mVideo) {
        mVideoPlayerView?.setUpStart(path)
        var volume = mVideoPlayerView?.getVolume() ?: 0
        mCurrentVolume = volume
        // A muted start stores half the maximum as the unmute level, using integer division: a
        // maximum of 15 gives 7. The voice button is selected, which means muted.
        if (volume == 0) {
            mCurrentVolume = (mVideoPlayerView?.getMaxVolume() ?: 0) / 2
            mVoiceBtn?.isSelected = true
        }
        // Selected means muted: a tap restores mCurrentVolume, otherwise it sets volume 0 and
        // selects.
        mVoiceBtn?.setOnClickListener {
            when {
                it?.isSelected == true -> {
                    mVideoPlayerView?.setVolume(mCurrentVolume)
                    it.isSelected = false
                }
                else -> {
                    mVideoPlayerView?.setVolume(0)
                    it?.isSelected = true
                }
            }
        }
        mPlayBtn?.setOnClickListener {
            // Buffering counts as playing, so a tap during buffering pauses instead of restarting.
            if (mVideoPlayerView?.isPlaying() == true || mVideoPlayerView?.isBufferingPlaying() == true) {
                mVideoPlayerView?.pause()
            } else {
                mVideoPlayerView?.restart()
            }
        }
    }

//  region VideoView 回调Start

    protected open fun playPause() {}

    protected open fun playStart() {}

    protected open fun playCompleted() {}

    protected open fun loadTotalTime() {}

    protected open fun doVideoSuccess(savePath: String) {

    }

    protected open fun doVideoFail(message: String?) {

    }

    protected open fun loadVideoSize() {}

//  endregion

    // 确定
    abstract fun doExport()

    /**
     * 显示进度
     */
    protected fun showProgressDialog(title: String = "", progress: Int = 0) {
        // Any dialog still showing is dismissed first so it is not left behind when the reference
        // is replaced.
        if (mProgressDialog != null && mProgressDialog!!.isShowing) mProgressDialog!!.dismiss()
        mProgressDialog = null
        mProgressDialog = Dialog(mContext, com.aldenex.removal.elf.R.style.CustomDialog)
        mProgressDialog?.setContentView(com.aldenex.removal.elf.R.layout.dialog_progress)
        // With an empty title the layout's own title text is kept.
        if (title.isNotEmpty()) mProgressDialog?.findViewById<TextView>(com.aldenex.removal.elf.R.id.tv_dialog_title)?.text =
            title
        mProgressDialog?.findViewById<ProgressBar>(com.aldenex.removal.elf.R.id.progress_bar_dialog)?.progress = progress

        mProgressDialog?.setCanceledOnTouchOutside(false)
        // The user cannot dismiss the dialog; only hideProgressDialog or a later show call closes
        // it.
        mProgressDialog?.setCancelable(false)
        mProgressDialog?.show()
    }

    /**
     * If no dialog is showing, a new one opens with the default title and the given progress.
     */
    protected fun updateProgressDialog(progress: Int) {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog?.findViewById<ProgressBar>(com.aldenex.removal.elf.R.id.progress_bar_dialog)?.progress = progress
        } else {
            showProgressDialog(progress = progress)
        }
    }

    protected fun hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) mProgressDialog!!.dismiss()
        mProgressDialog = null
    }


    protected fun getRxFFmpegSubscriber(savePath: String): RxFFmpegSubscriber {
        // Finish and error close the dialog and then call the success or failure hook with the
        // same savePath.
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideProgressDialog()
                doVideoSuccess(savePath)
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                updateProgressDialog(progress)
            }

            // Cancel only closes the dialog and calls neither doVideoSuccess nor doVideoFail.
            override fun onCancel() {
                hideProgressDialog()
            }

            override fun onError(message: String?) {
                hideProgressDialog()
                doVideoFail(message)
            }
        }
        return mRxFFmpegSubscriber!!
    }

    override fun onPause() {
        super.onPause()
        mVideoPlayerView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared cache temp folder is deleted whenever any screen of this type is destroyed.
        FileUtils.deleteFolder(App.getContext().getCacheTempPath())
        mRxFFmpegSubscriber?.dispose()
        mVideoPlayerView?.release()
    }

    /**
     * A VideoView is looped by hand: on completion it seeks to 0 and starts again.
     */
    protected open fun playVideo(videoView: VideoView, path: String) {
        videoView.setVideoPath(path)
        videoView.setOnCompletionListener {
            videoView.seekTo(0)
            videoView.start()
        }
        videoView.start()
    }

    /**
     * Each UI step goes through runOnUiThread, so the editor can report from any thread. Progress
     * is only printed.
     */
    protected open fun onEditorListener(savePath: String): OnEditorListener {
        return object : OnEditorListener {
            override fun onSuccess() {
                println("onSuccess: ")
                runOnUiThread {
                    hideLoading()
                    MediaUtils.refreshSystemMedia(mContext, savePath)
                    // The saved file is played just before finish closes the screen.
                    playVideo(savePath)
                    showToast("保存成功~")
                    finish()
                }
            }

            override fun onFailure() {
                println("onFailure: ")
                runOnUiThread {
                    hideLoading()
                    // On failure the output is removed from the video and picture media entries
                    // and deleted from disk, and the screen stays open.
                    MediaUtils.deleteVideo(mContext, savePath)
                    MediaUtils.deletePicture(mContext, savePath)
                    FileUtils.deleteFile(savePath)
                    showToast("处理失败，可能格式不支持或已处理过！")
                }
            }

            override fun onProgress(progress: Float) {
                println("progress: $progress")
            }
        }
    }

    /**
     * Same flow as onEditorListener, except that success does not play the result and savePath is
     * nullable, dereferenced with !!.
     */
    protected open fun onEditorListenerShowVideo(savePath: String?): OnEditorListener {
        return object : OnEditorListener {
            override fun onSuccess() {
                println("onSuccess: ")
                runOnUiThread {
                    hideLoading()
                    MediaUtils.refreshSystemMedia(mContext, savePath!!)
                    Toast.makeText(mContext, "保存成功~", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onFailure() {
                println("onFailure: ")
                runOnUiThread {
                    hideLoading()
                    MediaUtils.deleteVideo(mContext, savePath!!)
                    MediaUtils.deletePicture(mContext, savePath)
                    FileUtils.delFile(savePath)
                    Toast.makeText(mContext, "处理失败，可能格式不支持或已处理过！", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onProgress(progress: Float) {
                println("progress: $progress")
            }
        }
    }


    /**
     * Intent extra keys read in init; launchers must use the same strings.
     */
    companion object {
        const val paramsModel = "model"  // Audio
        const val paramsVideo = "Video"  // 视频
        const val paramsVideos = "Videos"  // 视频
    }
}
