/*
 * Trims a video. init reads the duration of mVideo with MediaMetadataRetriever and sets up
 * CropView. onUpdateTime keeps the selection, and doExport runs an ffmpeg command that writes to
 * the app's video folder. doVideoFail and doVideoSuccess report the result. The subscriber and the
 * progress dialog come from BaseFunctionActivity.
 */
package com.aldenex.removal.elf.ui.second

import android.content.Context
import android.media.MediaMetadataRetriever
import android.widget.Toast

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.view.CropView

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kotlinx.android.synthetic.main.activity_cut.*

import org.jetbrains.anko.startActivity

/**
 * 视频裁剪：拖动区间两端选中一段，导出这一段到视频文件夹
 */
class CutActivity : BaseFunctionActivity(), CropView.Listener {

    // 选中区间（毫秒）
    private var mStartTime = 0
    private var mEndTime = 0

    companion object {

        fun show(context: Context?, path: String) {
            context?.startActivity<CutActivity>("Video" to path)
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_cut

    override fun init() {
        super.init()
        topBar.setTitle("视频裁剪")
        // 视频有误时 super.init 已 finish
        if (isFinishing) return
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(mVideo)
        // Missing duration metadata gives 0.
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
        retriever.release()
        crop_view.setListener(duration, this)
        // 布局完成后滑块回到两端，默认选中全部
        crop_view.post { crop_view.refreshView() }
        // Starts with the whole video selected, and fills in the selection text.
        onUpdateTime(0, duration)
    }

    override fun onUpdateTime(startTime: Int, endTime: Int) {
        // Both ends are stored on every call, since the export reads them directly.
        mStartTime = startTime
        mEndTime = endTime
        tv_crop.text = "已选：${MediaUtils.updateTime3(startTime)} - ${MediaUtils.updateTime3(endTime)}"
    }

    override fun doExport() {
        showProgressDialog("正在导出")
        // Output goes to the app's video folder as VID_ plus a name from
        // FileUtils.getRandomFileName, with an .mp4 extension.
        val savePath = "${App.getContext().videoPath}/VID_${FileUtils.getRandomFileName()}.mp4"
        // -ss/-t 放在 -i 前按毫秒精度定位，重新编码使时长与所选区间一致
        val list = RxFFmpegCommandList()
        // Example: a selection of 1500–4000 ms gives -ss 1.5 and -t 2.5.
        list.append("-ss").append((mStartTime / 1000.0).toString())
            .append("-t").append(((mEndTime - mStartTime) / 1000.0).toString())
            .append("-i").append(mVideo)
            .append(savePath)
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(list.build())
            .subscribe(getRxFFmpegSubscriber(savePath))
    }

    override fun doVideoFail(message: String?) {
        // A null or empty message falls back to a fixed text. The dialog closes only through its
        // button.
        QMUIDialog.MessageDialogBuilder(mContext)
            .setMessage(if (message.isNullOrEmpty()) "裁剪失败，视频有误或格式不支持！" else message)
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .addAction("确定") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun doVideoSuccess(savePath: String) {
        // Passes the output path to MediaUtils.refreshSystemMedia, then closes the screen.
        MediaUtils.refreshSystemMedia(mContext, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }
}
