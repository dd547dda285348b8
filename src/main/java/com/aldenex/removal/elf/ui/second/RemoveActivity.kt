/*
 * Lets the user drag a crop frame over a playing video, then writes a new video with that
 * rectangle removed by an ffmpeg delogo filter. When playback is first prepared, the video's pixel
 * size is read and the crop view is shrunk to the video's aspect ratio. doSave then scales the
 * frame's edges from view pixels to video pixels. The playback position is stored in msec on pause
 * and restored on resume.
 */
package com.aldenex.removal.elf.ui.second

import Jni.VideoUitls
import VideoHandle.EpEditor
import android.content.Context
import android.graphics.Bitmap
import com.edmodo.cropper.cropwindow.edge.Edge
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.util.FileUtils
import java.io.File
import kotlinx.android.synthetic.main.activity_fun_remove.*
import org.jetbrains.anko.startActivity

class RemoveActivity : BaseFunActivity() {
    /**
     * Set after the first prepare so later prepares skip resizing the crop view.
     */
    private var isPrepared = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var x = 0f
    private var y = 0f
    private var w = 0f
    private var h = 0f

    /**
     * Playback position in milliseconds, saved in onPause and sought to before each restart.
     */
    private var msec: Int = 0


    companion object {
        /**
         * 开启页面
         * @param context 上下文
         * @param path 视频地址
         */
        @JvmStatic
        fun show(context: Context?, path: String) {
            context?.startActivity<RemoveActivity>("videoPath" to path)
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_fun_remove

    override fun init() {
        with(topBar) {
            initTopBar(this, "视频去水印")
            addLeftBackImageButton().setOnClickListener {
                finish()
            }
        }
        // The view setup and hint dialog run only when loadVideoPath returns true.
        if (loadVideoPath()) {
            initView()
            QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("拖动框到需要去除水印的区域，保存即可！")
                    .addAction("确定") { dialog, _ -> dialog.dismiss() }
                    .show()
        }
    }

    override fun doSave() {
        if (video_view.isPlaying) {
            video_view.pause()
        }
        showLoading("正在加载视频...")
        // Edge coordinates are in crop-view pixels and are scaled to video pixels; e.g. a left
        // edge at 100 in a 540-wide view over a 1080-wide video gives x = 200, and w is the scaled
        // right edge minus x.
        x = Edge.LEFT.coordinate * videoWidth / crop_view.width
        y = Edge.TOP.coordinate * videoHeight / crop_view.height
        w = Edge.RIGHT.coordinate * videoWidth / crop_view.width - x
        h = Edge.BOTTOM.coordinate * videoHeight / crop_view.height - y

        // The output keeps the source file's extension so the same container format is written;
        // a file without one is written as mp4.
        val videoFile = App.getContext().videoPath + "/video_${FileUtils.getRandomFileName()}.${File(videoPath).extension.ifEmpty { "mp4" }}"
        // The source duration is passed along with the command, and the listener is given the
        // output path.
        EpEditor.execCmd(arrayOf("-i", videoPath, "-filter_complex", "delogo=x=$x:y=$y:w=$w:h=$h:show=0", videoFile), VideoUitls.getDuration(videoPath), onEditorListener(videoFile))

    }

    private fun initView() {
        video_view.setOnPreparedListener { mp ->
            if (!video_view.isPlaying) {
                video_view.seekTo(msec)
                video_view.start()
            }
            // Playback restarts on every prepare, but the sizing below happens only once.
            if (isPrepared) return@setOnPreparedListener
            videoWidth = mp.videoWidth
            videoHeight = mp.videoHeight
            val layoutParams = crop_view.layoutParams
            val videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
            val screenProportion = crop_view.width.toFloat() / crop_view.height.toFloat()
            // For a 1920x1080 video (1.78) in a 1080x1080 view (1.0), the video is wider, so the
            // view becomes 1080 by 607.
            if (videoProportion > screenProportion) {
                layoutParams.width = crop_view.width
                layoutParams.height = (crop_view.width.toFloat() / videoProportion).toInt()
            } else {
                layoutParams.width = (videoProportion * crop_view.height.toFloat()).toInt()
                layoutParams.height = crop_view.height
            }
            crop_view.layoutParams = layoutParams
            // A blank bitmap of the new size sets the image bounds that the crop frame moves
            // within.
            crop_view.setImageBitmap(Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888))


            isPrepared = true
        }
        playVideo(video_view, videoPath)
    }

    override fun onResume() {
        super.onResume()
        if (!video_view.isPlaying) {
            video_view.seekTo(msec)
            video_view.start()

        }
    }

    override fun onPause() {
        if (video_view.isPlaying) {
            msec = video_view.currentPosition
            video_view.pause()

        }
        super.onPause()
    }

}
