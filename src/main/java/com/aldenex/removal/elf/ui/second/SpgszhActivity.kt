/*
 * Lets the user convert a batch of videos to another container format with FFmpeg. The screen
 * starts with the media list passed in the "paths" extra and can replace it with up to nine picked
 * videos; a popup of format names sets the output extension. Tapping save with a non-empty list
 * shows a video ad, and when it closes, storage permission is requested, the shared counter
 * onCompletenum is reset to 0 and change() converts list[onCompletenum]. Each FFmpeg completion or
 * error advances the counter and calls change() again until the counter equals list.size, so the
 * files run one after another.
 */
package com.aldenex.removal.elf.ui.second

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUINormalPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.model.PickerMediaResult
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.view.PickerMediaContract
import java.util.Collections
import kotlinx.android.synthetic.main.activity_spgszh.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class SpgszhActivity : AdActivity() {

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("视频转换")
        val mediaModels = intent.getParcelableArrayListExtra<MediaModel>("paths")
        // If the "paths" extra is absent, the !! throws a NullPointerException and the screen
        // fails to start.
        list = mediaModels!!

        // 调用监听
        initListener()
        // 当前列表大小
        qib_audionum.text = "已选择" + list.size + "个视频"
        // 展示banner广告
        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    private fun initListener() {
        //调用图库
        val pickerVideo =
            registerForActivityResult(PickerMediaContract()) { result: PickerMediaResult ->
                if (result.isPicker()) {
                    // The picked result replaces the whole list object rather than adding to it.
                    list = result.resultData
                    qib_audionum.text = "已选择" + list.size + "个视频"
                }
            }
        //选择视频
        qib_audionum.setOnClickListener {
            // This empties the current list object in place, including the one taken from the
            // intent.
            list.clear()
            // The label follows the cleared list; a cancelled pick leaves it at 0.
            qib_audionum.text = "已选择0个视频"
            // The picker is limited to videos and at most nine items.
            pickerVideo.launch(PickerMediaParameter().video().max(9))
        }
        //转换
        qib_save.setOnClickListener { if (list.isEmpty()) showToast("请先选择视频") else showVideoAd() }

        //选择格式
        qib_gs.setOnClickListener {
            // The popup is null only until initListener builds it further down.
            if (mNormalPopup != null) {
                mNormalPopup!!.show(qib_gs)
            }
        }
        // This is a mutable copy of listItems for the adapter, so a tapped position maps straight
        // back to listItems[position].
        val formats: MutableList<String> = ArrayList()
        Collections.addAll<String>(formats, *listItems)
        val arrayAdapter = ArrayAdapter(mActivity, R.layout.simple_list_item, formats)
        val onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            qib_gs.text = listItems[position]
            if (mNormalPopup != null) {
                mNormalPopup!!.dismiss()
            }
        }
        // The popup is built and immediately shown at qib_gs, above it where there is room, as
        // soon as the screen opens.
        mNormalPopup = QMUIPopups.listPopup(
            mActivity,
            QMUIDisplayHelper.dp2px(mActivity, 97),
            QMUIDisplayHelper.dp2px(mActivity, 300),
            arrayAdapter,
            onItemClickListener
        )
            .animStyle(QMUINormalPopup.ANIM_GROW_FROM_CENTER)
            .preferredDirection(QMUINormalPopup.DIRECTION_TOP)
            .shadow(true)
            .offsetYIfTop(QMUIDisplayHelper.dp2px(mActivity, 15))
            .skinManager(QMUISkinManager.defaultInstance(mActivity))
            .onDismiss(PopupWindow.OnDismissListener { })
            .show(qib_gs)
    }

    /**
     * Runs after the ad closes; posting to topBar makes the permission request run on the UI
     * thread once the current work is done.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        topBar.post {
            XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            // The loading view appears only when every permission is granted, but
                            // conversion is started in both cases.
                            showLoading("转码中")
                        }
                        // The reset makes a second batch start again from the first file.
                        onCompletenum = 0
                        change()
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {}
                })
        }
    }

    fun change() {
        GlobalScope.launch {
            // The extension is the format label's text, so with MKV chosen the output is videoPath
            // + "/转换" + a random name + ".MKV".
            val savePath =
                (App.getContext().videoPath + "/转换" + FileUtils.getRandomFileName() + "."
                        + qib_gs.text)
            // With three videos, successive calls convert indices 0, 1 and 2; after the third
            // finishes the counter is 3 and equals list.size, so no further call is made.
            val media = list[onCompletenum]
            FFmpegCommand.runCmd(
                FFmpegUtils.transformVideo(media.path, savePath),
                callback("视频转码完成", savePath)
            )
            Log.d("8989", "targetPath=$onCompletenum")
            Log.d("Tag", "targetPath=$savePath")
        }
    }

    /**
     * Builds one callback per file, capturing that file's output path.
     */
    private fun callback(msg: String, targetPath: String): CommonCallBack {
        return object : CommonCallBack() {
            override fun onStart() {
                Log.d("FFmpegCmd", "onStart")
            }

            /**
             * Progress reports are ignored.
             */
            override fun onProgress(progress: Int, pts: Long) {}

            override fun onComplete() {
                Log.d("FFmpegCmd", "onComplete")
                // Here the counter moves on the FFmpeg callback thread, before the UI block below
                // runs.
                onCompletenum++
                runOnUiThread {
                    // Each finished file adds one line to this view, so it lists every output path
                    // of the batch.
                    val tv_savepath = findViewById<TextView>(R.id.tv_savepath)
                    tv_savepath.append("保存地址：" + targetPath + "\n")
                    MediaUtils.refreshSystemMedia(mActivity, targetPath)
                    // Only the last file triggers the success toast and hiding the loading view;
                    // otherwise the next file is started.
                    if (onCompletenum == list.size) {
                        showToast("转换成功")
                        hideLoading()
                        // The click handler captures only the last file's path, so copying gives
                        // that path alone.
                        tv_savepath.setOnClickListener {
                            if (!TextUtils.isEmpty(targetPath)) {
                                App.getContext().copyText(targetPath)
                                Toast.makeText(mActivity, "复制成功！", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        change()
                    }
                }
            }

            override fun onCancel() {
                Log.d("FFmpegCmd", "Cancel")
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                runOnUiThread {
                    showToast("格式不支持或该视频已经是所转格式")
                    // Failed files are counted like finished ones, so one bad file does not stop
                    // the batch.
                    onCompletenum++
                    // The batch goes on with the next file; the loading ends after the last.
                    if (onCompletenum == list.size) hideLoading() else change()
                }
                Log.d("FFmpegCmd", "onError")
            }
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_spgszh
    }

    /**
     * Index of the next file to convert and, at the same time, the number of files already done or
     * failed.
     */
    var onCompletenum = 0
    var list: ArrayList<MediaModel> = ArrayList()

    var name: String? = FileUtils.getRandomFileName()
    var nametype = "MP4"
    private var mNormalPopup: QMUIPopup? = null
    /**
     * The popup rows follow this order, and the chosen entry becomes the label on qib_gs.
     */
    val listItems = arrayOf("MP4", "M4V", "MOV", "MKV", "MPEG", "AVI", "FLV")

    companion object {
        // Does nothing for a null context; otherwise it passes data under the "paths" key that
        // init reads.
        fun show(context: Context?, data: List<MediaModel>) {
            if (context != null) {
                context.startActivity<SpgszhActivity>("paths" to data)
            }
        }
    }
}
