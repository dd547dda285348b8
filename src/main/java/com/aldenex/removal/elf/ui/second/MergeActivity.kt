/*
 * Lets the user pick up to two audio files, trim and set the volume of each, and join them into
 * one MP3. Picking fills two index-aligned lists, mMediaModelList and mMergeList. refreshView then
 * builds one row per clip in ll_music_list, in the same order, with its own MediaPlayer, crop view
 * and volume bar. Saving asks for storage permission and shows a video ad, and the ad's close
 * callback starts the FFmpeg work. change trims the clips one after another into temporary files,
 * and merge then joins them.
 */
package com.aldenex.removal.elf.ui.second

import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.model.MergeModel
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils
import com.aldenex.removal.elf.view.CropView1
import com.aldenex.removal.elf.view.PickerMediaContract
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlin.concurrent.thread

class MergeActivity : AdActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_merge
    }

    /**
     * Both lists share indexes with each other and with the children of ll_music_list, so any
     * removal must hit the same index in all three. mMediaModelList is also passed back to the
     * picker as its current selection.
     */
    private val mMediaModelList = ArrayList<MediaModel>()
    private val mMergeList = ArrayList<MergeModel>()

    override fun init() {

        findViewById<QMUITopBarLayout>(R.id.topBar).apply {
            title = "音频合并"
            addLeftBackImageButton().setOnClickListener { finish() }
        }

        (findViewById<View>(android.R.id.content) as? ViewGroup)?.let {
            // Swipe-back is turned off only when the content root's first child is a
            // SwipeBackLayout; otherwise nothing changes.
            if (it.getChildAt(0) is SwipeBackLayout) {
                ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout)
                    .setEnableSwipeBack(false)
            }
        }

        initEvent()

    }

    private fun initEvent() {

        // The launcher is registered here, not inside the click handler, because the Activity
        // Result API needs registration before the activity is started.
        val pickerAudio = registerForActivityResult(
            PickerMediaContract()
        ) {
            // A confirmed pick rebuilds both lists from scratch, so crop ranges and volumes set on
            // earlier rows are lost.
            if (it.isPicker) {
                mMediaModelList.clear()
                mMediaModelList.addAll(it.resultData)
                // The replaced rows' players go with them.
                mMergeList.forEach { model -> model.mediaPlayer?.release() }
                mMergeList.clear()
                mMediaModelList.forEach { item ->
                    mMergeList.add(MergeModel(item))
                }
                refreshView()
            }
        }
        findViewById<ImageView>(R.id.ll_music).setOnClickListener {
            pickerAudio.launch(
                PickerMediaParameter().audio().max(2).pickerData(mMediaModelList)
            )
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // Every clip must span at least 1000 ms; for example, start 3000 and end 3800 gives
            // 800, which blocks saving and shows the tip.
            var isTrim = true
            this.mMergeList.forEach {
                if (it.endTime - it.startTime < 1000)
                    isTrim = false
            }
            if (isTrim) {
                // Granting the permission only shows the ad; the merge itself starts from
                // adCloseCallBack.
                MyPermissionsUtils.requestPermissionsTurn(
                    this,
                    object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            this@MergeActivity.showVideoAd()
                        }
                    },
                    "android.permission.MANAGE_EXTERNAL_STORAGE"
                )
            } else {
                showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "裁剪时长最短1秒钟")
            }
        }
    }

    /**
     * Clears and re-inflates every row, and creates a new MediaPlayer for each model.
     */
    private fun refreshView() {
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()
        mMergeList.forEachIndexed { index, model ->
            val itemView = LayoutInflater.from(this).inflate(
                R.layout.item_music,
                findViewById<LinearLayout>(R.id.ll_music_list),
                false
            )
            // Odd rows (the second, fourth, …) get other slider images and an orange tint, so
            // neighbouring rows look different.
            if (index % 2 == 1) {
                itemView.findViewById<CropView1>(R.id.crop_view1)
                    .setCropMusicResource(R.mipmap.audio_icon_wave)
                itemView.findViewById<CropView1>(R.id.crop_view1)
                    .setCropLeftResource(R.mipmap.ic_cut_slider_left)
                itemView.findViewById<CropView1>(R.id.crop_view1)
                    .setCropRightResource(R.mipmap.ic_cut_slider_right)
                itemView.findViewById<CropView1>(R.id.crop_view1)
                    .setViewColor(Color.parseColor("#FF8400"))
            }
            // refreshView is posted so it runs after the crop view has been laid out and has its
            // size.
            itemView.findViewById<CropView1>(R.id.crop_view1).post {
                itemView.findViewById<CropView1>(R.id.crop_view1).refreshView()
            }
            itemView.findViewById<TextView>(R.id.tv_title1).text = model.mediaModel.name
            val player = MediaPlayer()
            player.setDataSource(model.mediaModel.path)
            player.isLooping = false
            // prepare() is synchronous, so it blocks the UI thread for each file until the player
            // is ready.
            player.prepare()
            player.setOnPreparedListener {
                // isPrepared keeps the time labels, the crop listener and the default end time
                // from being set more than once per model.
                if (!model.isPrepared) {
                    itemView.findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                    itemView.findViewById<TextView>(R.id.tv_time2).text =
                        MediaUtils.updateTime3(it.duration)
                    // The crop view gets the duration in milliseconds and reports start and end
                    // back in the same unit.
                    itemView.findViewById<CropView1>(R.id.crop_view1).setListener(
                        it.duration,
                        object : CropView1.Listener {
                            override fun onUpdateTime(startTime: Int, endTime: Int) {
                                // Playback seeks only when the start handle moves, so dragging the
                                // end handle does not move the playing position.
                                if (model.startTime != startTime) {
                                    model.startTime = startTime
                                    model.mediaPlayer?.seekTo(startTime)
                                }
                                if (model.endTime != endTime) {
                                    model.endTime = endTime
                                }
                                itemView.findViewById<TextView>(R.id.tv_time1).text =
                                    MediaUtils.updateTime3(startTime)
                                itemView.findViewById<TextView>(R.id.tv_time2).text =
                                    MediaUtils.updateTime3(endTime)
                            }
                        })
                    // An untouched row covers the whole file, from 0 to its full duration.
                    model.endTime = it.duration
                    model.isPrepared = true
                }
            }
            player.setOnCompletionListener {
                itemView.findViewById<QMUIAlphaImageButton>(R.id.qib_play1).setImageResource(R.mipmap.audio_icon_play)
            }
            model.mediaPlayer = player
            itemView.findViewById<QMUIAlphaImageButton>(R.id.qib_delete1).setOnClickListener {
                if (model.mediaPlayer != null && model.mediaPlayer?.isPlaying == true) {
                    model.mediaPlayer?.pause()
                }
                model.mediaPlayer?.release()
                // The row's current index is looked up at click time, because earlier deletions
                // shift positions. For example, deleting the second of two rows removes index 1
                // from both lists and from the layout.
                val mergeIndex = mMergeList.indexOf(model)
                mMediaModelList.removeAt(mergeIndex)
                mMergeList.removeAt(mergeIndex)
                findViewById<LinearLayout>(R.id.ll_music_list).removeViewAt(mergeIndex)
                // Below two rows there is nothing to join, so the save button is hidden.
                if (findViewById<LinearLayout>(R.id.ll_music_list).childCount < 2) {
                    findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.GONE
                }
            }
            itemView.findViewById<QMUIAlphaImageButton>(R.id.qib_play1).setOnClickListener {
                // Other playing rows are paused first and their icons reset, so at most one row
                // plays at a time; index1 is also the row's child position in the layout.
                this@MergeActivity.mMergeList.forEachIndexed { index1, mergeModel ->
                    if (mergeModel != model) {
                        if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer?.isPlaying == true) {
                            mergeModel.mediaPlayer?.pause()
                            val childAt =
                                findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index1)
                            childAt.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                                .setImageResource(R.mipmap.audio_icon_play)
                        }
                    }
                }

                if (model.mediaPlayer != null && model.mediaPlayer?.isPlaying == true) {
                    model.mediaPlayer?.pause()
                    itemView.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                        .setImageResource(R.mipmap.audio_icon_play)
                } else {
                    model.mediaPlayer?.start()
                    itemView.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                        .setImageResource(R.mipmap.audio_icon_pause)
                }
            }
            itemView.findViewById<SeekBar>(R.id.sb_volume1).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The percentage becomes a gain factor for FFmpeg; progress 50 gives 0.5, and
                    // change writes it as "volume=0.5".
                    model.volume = progress / 100f
                    itemView.findViewById<TextView>(R.id.tv_volume_p1).text = "$progress%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })
            findViewById<LinearLayout>(R.id.ll_music_list).addView(itemView)
        }
        // Saving is offered only when at least two rows exist.
        if (findViewById<LinearLayout>(R.id.ll_music_list).childCount >= 2) {
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.VISIBLE
        } else {
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.GONE
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // save is posted so it runs after the ad callback has returned.
        findViewById<QMUITopBarLayout>(R.id.topBar).post { save() }
    }

    /**
     * Holds the FFmpeg job that is running now, so onDestroy can dispose of it.
     */
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Trimmed temporary files, in row order; merge joins them in this order.
     */
    private val mTempPaths = ArrayList<String>()

    /**
     * The list is cleared before the chain starts so files from an earlier run are not joined
     * again.
     */
    private fun save() {
        showLoadingC("合并中")
        mTempPaths.clear()
        change(0)
    }

    /**
     * Trims one clip into cacheTempPath as temp<index>.mp3, then moves on from onFinish. With two
     * rows the order is change(0), change(1), then merge, because 1 + 1 >= 2.
     */
    private fun change(index: Int) {
        val temppath = App.getContext().cacheTempPath + "/temp" + index + ".mp3"
        val mergeModel = mMergeList[index]
        val commandList = RxFFmpegCommandList().apply {
            append("-i")
            append(mergeModel.mediaModel.path)
            append("-ss")
            // -ss and -t take seconds with the milliseconds kept. For example, start 2500 ms and
            // end 6200 ms give "-ss 2.5 -t 3.7". The save check keeps every clip at least 1000 ms.
            append((mergeModel.startTime / 1000.0).toString()) // 从第几秒开始
            append("-t")
            append(((mergeModel.endTime - mergeModel.startTime) / 1000.0).toString())
            append("-af")
            // The volume filter multiplies the sample amplitude by the row's factor.
            append("volume=" + mergeModel.volume)
            append(temppath)
        }
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                mTempPaths.add(temppath)
                if (index + 1 >= mMergeList.size) {
                    merge()
                } else {
                    change(index + 1)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-change-onCancel")
            }

            // An error ends the chain, so no later clip is trimmed and merge does not run.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "音频有误或已被处理过！")
            }

        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build()).safeSubscribe(mRxFFmpegSubscriber)
    }

    /**
     * Builds one concat protocol input from all temporary files, for example
     * "concat:/c/temp0.mp3|/c/temp1.mp3". The substring drops the trailing "|". "-acodec copy"
     * joins the streams without re-encoding, and the result gets a random name under audioPath.
     */
    private fun merge() {
        val outputpath =
            App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + ".mp3"
        val commandList = RxFFmpegCommandList().apply {
            append("-i")
            val sb = StringBuffer("concat:")
            for (temppath in mTempPaths) {
                sb.append(temppath)
                sb.append("|")
            }
            append(sb.substring(0, sb.length - 1))
            append("-acodec")
            append("copy")
            append(outputpath)
        }
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // Temporary files are deleted off the UI thread. Hiding the loader, asking the
                // media scanner to index the new file, the toast and finish all go back on the UI
                // thread.
                thread {
                    mTempPaths.forEach {
                        FileUtils.delFile(it)
                    }
                    runOnUiThread {
                        hideLoading()
                        MediaUtils.refreshSystemMedia(mContext, outputpath)
                        Toast.makeText(this@MergeActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-onCancel")
            }

            override fun onError(message: String?) {
                // Temporary files are deleted in the background, while the loader and error tip
                // are handled at once on the current thread.
                thread {
                    mTempPaths.forEach {
                        FileUtils.delFile(it)
                    }
                }
                hideLoading()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "音频有误或已被处理过！")
            }

        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build()).safeSubscribe(mRxFFmpegSubscriber)
    }

    override fun onPause() {
        super.onPause()

        // Pauses any row still playing and resets its play icon, so playback stops when the screen
        // loses focus.
        this.mMergeList.forEachIndexed { index1, mergeModel ->
            if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer?.isPlaying == true) {
                mergeModel.mediaPlayer?.pause()
                val childAt =
                    findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index1)
                childAt.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                    .setImageResource(R.mipmap.audio_icon_play)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running FFmpeg job and frees every row's player when the activity goes away.
        mRxFFmpegSubscriber?.dispose()
        mMergeList.forEach { it.mediaPlayer?.release() }
    }
}
