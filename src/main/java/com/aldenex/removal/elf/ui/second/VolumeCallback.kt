/*
 * Relays the FFmpeg volume command's events to VolumeActivity, switching to its UI thread for each
 * view or toast call. onStart shows a loading dialog and each end state hides it. On completion
 * targetPath goes to MediaUtils.refreshSystemMedia; on cancel or error it goes to a delete helper.
 */
package com.aldenex.removal.elf.ui.second

import android.util.Log

import com.coder.ffmpeg.call.CommonCallBack
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.ToastUtils

class VolumeCallback(private val activity: VolumeActivity, private val targetPath: String) : CommonCallBack() {

    override fun onStart() {
        activity.runOnUiThread {
            activity.showLoading("修改中")
        }
    }

    override fun onProgress(progress: Int, pts: Long) {
    }

    override fun onComplete() {
        activity.runOnUiThread {
            activity.hideLoading()
            ToastUtils.show("音量放大完成")
            MediaUtils.refreshSystemMedia(activity.mActivity, targetPath)
        }
    }

    override fun onCancel() {
        activity.runOnUiThread {
            activity.hideLoading()
            ToastUtils.show("用户取消")
            FileUtils.delFile(targetPath)
        }
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        // Logs before the thread switch; a null message is skipped.
        errorMsg?.let { Log.d("FFmpegCmd", it) }
        activity.runOnUiThread {
            activity.hideLoading()
            MediaUtils.deleteAudio(activity.mActivity, targetPath)
            ToastUtils.show("修改失败")
        }
    }

}
