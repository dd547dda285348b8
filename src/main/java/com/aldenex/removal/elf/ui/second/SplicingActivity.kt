/*
 * Joins videos end to end into one MP4. The list starts with the video the screen was given, and
 * each picker result is appended after it, so the order shown is the order joined. doExport reads
 * the first video's display size and scales and pads every input to it. It then concatenates video
 * and audio with ffmpeg and hands the run to a subscriber bound to the save path. doVideoSuccess
 * and doVideoFail finish the screen or explain the failure.
 */
package com.aldenex.removal.elf.ui.second

import android.content.Context
import android.media.MediaMetadataRetriever
import android.widget.Toast

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.view.PickerMediaContract

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import java.io.File

import kotlinx.android.synthetic.main.activity_splicing.*

import org.jetbrains.anko.startActivity

/**
 * 视频合成：从给定的视频开始，再添加视频，按顺序拼成一个视频
 */
class SplicingActivity : BaseFunctionActivity() {

    companion object {

        fun show(context: Context?, path: String) {
            context?.startActivity<SplicingActivity>("Video" to path)
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_splicing

    override fun init() {
        super.init()
        topBar.setTitle("视频合成")
        // The starting video is added first, so it always leads the output and sets the output
        // size.
        mVideos.add(mVideo)
        showVideos()
        // 选中的视频接在列表末尾
        val picker = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                result.resultData.forEach { mVideos.add(it.path) }
                showVideos()
            }
        }
        // Each launch allows up to 9 picks. Picks from later launches keep accumulating.
        qib_add.setOnClickListener { picker.launch(PickerMediaParameter().video().max(9)) }
    }

    private fun showVideos() {
        tv_videos.text = mVideos.mapIndexed { i, path -> "${i + 1}. ${File(path).name}" }.joinToString("\n")
    }

    override fun doExport() {
        showProgressDialog("正在导出")
        // The name is a timestamp plus random digits, so repeated exports do not overwrite each
        // other.
        val savePath = "${App.getContext().videoPath}/VID_${FileUtils.getRandomFileName()}.mp4"
        // 各视频等比缩放并补边到第一个视频的显示尺寸（竖拍旋转 90/270 时宽高互换），再用 concat 按顺序接起音视频
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(mVideo)
        var w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        var h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        // The also idiom swaps the two values: a 1920x1080 clip tagged with rotation 90 becomes
        // 1080x1920.
        if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) in listOf("90", "270")) w = h.also { h = w }
        retriever.release()
        val list = RxFFmpegCommandList()
        val filter = StringBuilder()
        mVideos.forEachIndexed { i, path ->
            list.append("-i").append(path)
            // For i=1 at 1080x1920 this adds
            // "[1:v]scale=1080:1920:force_original_aspect_ratio=decrease,pad=1080:1920:-1:-1,setsar=1[v1];".
            // The -1 offsets center the picture, and setsar=1 gives every segment the same pixel
            // aspect, which concat needs.
            filter.append("[$i:v]scale=$w:$h:force_original_aspect_ratio=decrease,pad=$w:$h:-1:-1,setsar=1[v$i];")
        }
        // concat takes each segment's streams in turn, as [v0][0:a][v1][1:a]…. Every input is
        // therefore referenced for audio and must carry an audio stream.
        mVideos.indices.forEach { filter.append("[v$it][$it:a]") }
        filter.append("concat=n=${mVideos.size}:v=1:a=1[v][a]")
        // 帧率不同的视频按各自时间戳写出（vfr），否则恒定帧率补帧不会结束
        list.append("-filter_complex").append(filter.toString())
            .append("-map").append("[v]").append("-map").append("[a]").append("-vsync").append("vfr")
            .append(savePath)
        // Runs asynchronously. The subscriber built with savePath reports the outcome.
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(list.build())
            .subscribe(getRxFFmpegSubscriber(savePath))
    }

    override fun doVideoFail(message: String?) {
        // Uses a generic message when none is given. The dialog closes only through its button.
        QMUIDialog.MessageDialogBuilder(mContext)
            .setMessage(if (message.isNullOrEmpty()) "合成失败，视频有误或格式不支持！" else message)
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .addAction("确定") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun doVideoSuccess(savePath: String) {
        // Scans the new file so galleries list it, then closes the screen.
        MediaUtils.refreshSystemMedia(mContext, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }
}
