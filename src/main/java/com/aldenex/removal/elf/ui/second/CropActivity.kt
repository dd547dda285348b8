/*
 * Trims an audio file. init loads the MediaModel from the "Model" extra into a MediaPlayer and
 * wires CropView, whose onUpdateTime callback keeps the selection. Saving checks the length, then
 * the storage permission, then passes through the video ad gate. adCloseCallBack starts save,
 * which runs an ffmpeg command and finishes the screen on success. Subclasses change the title and
 * add filters through title and appendFilter.
 */
package com.aldenex.removal.elf.ui.second

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast

import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils
import com.aldenex.removal.elf.view.CropView

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlinx.android.synthetic.main.activity_crop.*

import org.jetbrains.anko.startActivity

/**
 * 音频裁剪：拖动区间两端选中一段（至少 1 秒），看完广告后把这一段存到音频文件夹。
 * FadeActivity 沿用本页，只在命令里加上淡入淡出。
 */
open class CropActivity : AdActivity(), CropView.Listener {
    protected lateinit var mMediaModel: MediaModel
    private val mMediaPlayer = MediaPlayer()
    // 选中区间（毫秒）
    protected var mStartTime = 0
    protected var mEndTime = 0
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null

    /**
     * 播放中每 50 ms 刷新一次播放时间；到选区末尾时停下并回到选区起点
     */
    private val mTick = object : Runnable {
        override fun run() {
            val position = mMediaPlayer.currentPosition
            // Stops when the player is not playing or reaches the selection end. For a selection
            // of 2000–5000 ms, a tick at 5010 pauses and seeks back to 2000. Pausing by the button
            // or in onPause also reaches the else branch on the next tick, so playback restarts
            // from the selection start.
            if (mMediaPlayer.isPlaying && position < mEndTime) {
                tv_play.text = "播放：" + MediaUtils.updateTime3(position)
                tv_play.postDelayed(this, 50)
            } else {
                if (mMediaPlayer.isPlaying) mMediaPlayer.pause()
                mMediaPlayer.seekTo(mStartTime)
                qib_play.setImageResource(R.mipmap.audio_icon_play)
                tv_play.text = "播放：" + MediaUtils.updateTime3(mStartTime)
            }
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_crop

    protected open fun title() = "音频裁剪"

    override fun init() {
        topBar.setTitle(title())
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // Without a model the screen closes and init returns before the player is touched, leaving
        // mMediaModel unset.
        mMediaModel = intent.getParcelableExtra<MediaModel>("Model") ?: run {
            finish()
            return
        }
        mMediaPlayer.setDataSource(mMediaModel.path)
        // prepare() is synchronous, so duration is valid on the lines that follow.
        mMediaPlayer.prepare()
        tv_title.text = mMediaModel.name
        tv_all.text = "全部：" + MediaUtils.updateTime3(mMediaPlayer.duration)
        crop_view.setCropMusicResource(R.mipmap.audio_icon_wave)
        crop_view.setListener(mMediaPlayer.duration, this)
        // 布局完成后滑块回到两端，默认选中全部
        crop_view.post { crop_view.refreshView() }
        // The initial selection is the whole file. mStartTime is already 0, so no seek happens.
        onUpdateTime(0, mMediaPlayer.duration)
        qib_play.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                qib_play.setImageResource(R.mipmap.audio_icon_play)
                mMediaPlayer.pause()
            } else {
                qib_play.setImageResource(R.mipmap.audio_icon_pause)
                mMediaPlayer.start()
                // Removing first keeps a single tick loop even if play is pressed before the last
                // loop ended.
                tv_play.removeCallbacks(mTick)
                tv_play.post(mTick)
            }
        }
        qib_save.setOnClickListener {
            // Example: 2000 to 2999 ms is 999 ms, so it is refused.
            if (mEndTime - mStartTime < 1000) {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
            } else {
                MyPermissionsUtils.requestPermissionsTurn(
                    this, object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            // Saving is triggered by the ad gate, not here. save runs from
                            // adCloseCallBack whether the ad closes, fails to load or is not
                            // shown.
                            showVideoAd()
                        }
                    }, "android.permission.MANAGE_EXTERNAL_STORAGE"
                )
            }
        }
    }

    override fun onUpdateTime(startTime: Int, endTime: Int) {
        // Seeks only when the start has moved, so dragging the end handle does not jump playback.
        if (mStartTime != startTime) {
            mStartTime = startTime
            mMediaPlayer.seekTo(startTime)
        }
        mEndTime = endTime
        tv_crop.text = "已选：" + MediaUtils.updateTime3(mEndTime - mStartTime)
        tv_play.text = "播放：" + MediaUtils.updateTime3(mStartTime)
    }

    /**
     * topBar.post queues save on the main thread, so it runs after the ad callback returns.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // 广告关闭后再保存
        topBar.post { save() }
    }

    /**
     * 裁剪之外的处理（如淡入淡出的 -af），加在输出路径之前
     */
    protected open fun appendFilter(list: RxFFmpegCommandList) {}

    private fun save() {
        showLoadingC("处理中")
        // Output goes to the app's audio folder under a name from FileUtils.getRandomFileName,
        // with an .mp3 extension.
        val audio = App.getContext().audioPath + "/${FileUtils.getRandomFileName()}.mp3"
        // -ss/-t 放在 -i 前按毫秒精度截取，时长与所选区间一致
        val list = RxFFmpegCommandList()
        // Milliseconds become seconds as text: a selection of 2500–7000 ms gives -ss 2.5 and -t
        // 4.5. -vn drops any video stream from the output.
        list.append("-ss").append((mStartTime / 1000.0).toString())
            .append("-t").append(((mEndTime - mStartTime) / 1000.0).toString())
            .append("-i").append(mMediaModel.path)
            .append("-vn")
        // Filters must come before the output path, because ffmpeg applies options to the output
        // file name that follows them.
        appendFilter(list)
        list.append(audio)
        // Kept in a field so onDestroy can dispose it if the command is still running.
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                MediaUtils.refreshSystemMedia(mContext, audio)
                Toast.makeText(this@CropActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {}

            override fun onCancel() {}

            // The screen stays open, so the user can change the selection and try again.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(list.build()).subscribe(mRxFFmpegSubscriber!!)
    }

    override fun onPause() {
        if (mMediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.audio_icon_play)
            mMediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // super runs first, which dismisses the loading dialog and unbinds views. The tick is then
        // removed before release, so a pending tick cannot call into a released player.
        tv_play.removeCallbacks(mTick)
        mMediaPlayer.release()
        mRxFFmpegSubscriber?.dispose()
    }

    companion object {
        fun show(context: Context?, model: MediaModel) {
            // A null context does nothing.
            context?.startActivity<CropActivity>("Model" to model)
        }
    }
}
