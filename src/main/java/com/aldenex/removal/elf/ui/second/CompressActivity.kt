/*
 * Screen that lets the user pick one of four compression levels in a four-column grid and
 * re-encodes the chosen video with FFmpeg into a new MP4. init builds the level list and its
 * selection state, and doExport reads the selected position to set the x264 CRF and runs the
 * command asynchronously. The output path goes to the subscriber from getRxFFmpegSubscriber.
 * doVideoFail shows a blocking error dialog, and doVideoSuccess refreshes media and closes the
 * screen.
 */
package com.aldenex.removal.elf.ui.second

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.adapter.BaseCheckPositionAdapter
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kotlinx.android.synthetic.main.activity_fun_compress.*

import org.jetbrains.anko.startActivity

class CompressActivity : BaseFunctionActivity() {

    private lateinit var mCompressAdapter: BaseCheckPositionAdapter<String, BaseViewHolder>

    companion object {

        // Starts this screen with the media path under the "Video" extra; a null context makes the
        // call do nothing.
        fun show(context: Context?, media: String) {
            context?.startActivity<CompressActivity>("Video" to media)
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_fun_compress

    override fun init() {
        super.init()

        topBar.setTitle("视频压缩")

        mCompressAdapter =
            object :
                BaseCheckPositionAdapter<String, BaseViewHolder>(
                    R.layout.item_compress_vid, arrayListOf(
                        "超清", "高清", "标清", "流畅"
                    )
                ) {
                init {
                    // The first level is selected up front, so exporting without a tap still
                    // yields a valid position.
                    baseCheckPosition = 0
                }

                override fun convert(helper: BaseViewHolder, item: String) {
                    val textView: TextView = helper.getView(R.id.tv_item)
                    textView.text = item
                    // getItemPosition finds the row by value, which works because the four labels
                    // are distinct.
                    if (baseCheckPosition == getItemPosition(item)) {
                        textView.setBackgroundResource(R.mipmap.tans_audio_check_sel)
                    } else {
                        textView.setBackgroundResource(R.mipmap.tans_audio_check_nor)
                    }

                }
            }
        mCompressAdapter.setOnItemClickListener { _, view, position ->
            mCompressAdapter.updateCheckPosition(position)
        }
        recycler_compress.layoutManager = GridLayoutManager(mContext, 4)
        (recycler_compress.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_compress.adapter = mCompressAdapter
    }

    override fun doExport() {
        showProgressDialog("正在导出")
        // The random file name keeps repeated exports from reusing one path.
        var savePath = "${App.getContext().videoPath}/VID_${FileUtils.getRandomFileName()}.mp4"
        val list = RxFFmpegCommandList()
        // Higher quality levels (lower index) map to a lower CRF value
        list.append("-i")
            .append(mVideo)
            .append("-c:v").append("libx264")
            .append("-crf").append((30 + mCompressAdapter.baseCheckPosition).toString())
            .append("-c:a").append("copy")
            .append(savePath)
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(list.build())
            .subscribe(getRxFFmpegSubscriber(savePath))
    }

    override fun doVideoFail(message: String?) {
        QMUIDialog.MessageDialogBuilder(mContext)
            .setMessage(if (message.isNullOrEmpty()) "压缩失败，视频有误或格式不支持！" else message)
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .addAction("确定") { dialog, index ->
                dialog.dismiss()
            }.show()
    }

    override fun doVideoSuccess(savePath: String) {
        // The new file's path is handed to MediaUtils before the toast and finish.
        MediaUtils.refreshSystemMedia(mContext, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }
}
