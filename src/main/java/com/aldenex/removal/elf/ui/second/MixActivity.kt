/*
 * Lets the user pick up to five audio files, trim each one, set its volume, and mix them into one
 * mp3. Each picked MediaModel gets a MergeModel and a row in ll_music_list. Those three
 * collections stay index-aligned, so row handlers find their entry by position. Saving runs in a
 * fixed order: the save click, the permission request, the video ad, then adCloseCallBack, save
 * and change(0). Each change step trims one track with FFmpeg, and the onFinish of the last one
 * starts mix. Only the current FFmpeg subscriber is kept in mRxFFmpegSubscriber, and onDestroy
 * disposes it.
 */
package com.aldenex.removal.elf.ui.second

import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.RadioButton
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

/**
 * 音频混合
 */
class MixActivity : AdActivity() {

    // 媒体列表
    private val mMediaModelList = arrayListOf<MediaModel>()

    /**
     * One MergeModel per picked media, in the same order as mMediaModelList and as the rows of
     * ll_music_list. The delete handler removes the same index from all three to keep them
     * aligned.
     */
    private val mMergeList = arrayListOf<MergeModel>()

    override fun getContentViewId() = R.layout.activity_mix

    /**
     * Holds only the subscriber of the FFmpeg command now running; each change and mix step
     * overwrites it.
     */
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null

    /**
     * Sets the top bar, turns off swipe-back when it is present, wires the events and shows the
     * two banners.
     */
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("混音")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // 禁用滑动返回
        val viewGroup = findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup
        // The type check comes first because the cast below is not a safe cast and would throw for
        // any other first child.
        if (viewGroup?.getChildAt(0) is SwipeBackLayout) {
            val swipeBackLayout: SwipeBackLayout = (this.findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)
                ?.run { getChildAt(0) }
                    as SwipeBackLayout
            swipeBackLayout.setEnableSwipeBack(false)
        }
        initEvent()


        showSecondPageAd_TwoBanner(
            findViewById(R.id.bannerView),
            findViewById(universal.watermark.removal.elf.R.id.bannerView2)
        )
    }

    /**
     * Paths of the trimmed temp files, in mMergeList order. change fills it, mix uses it for its
     * inputs and the amix count, and the files are deleted after a successful mix.
     */
    private val mTempPaths = arrayListOf<String>()

    private fun initEvent() {
        // The picker launcher is created once and reused by the ll_music click. A picked result
        // replaces the whole selection rather than appending to it.
        val pickerAudio = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                mMediaModelList.clear()
                mMediaModelList.addAll(result.resultData)
                // The replaced rows' players go with them.
                mMergeList.forEach { it.mediaPlayer?.release() }
                mMergeList.clear()
                for (media in mMediaModelList) {
                    mMergeList.add(MergeModel(media))
                }
                refreshView()
            }
        }
        findViewById<View>(R.id.ll_music).setOnClickListener {
            // Caps the pick at five audio files and passes the current list in so the picker
            // starts from it.
            pickerAudio.launch(PickerMediaParameter().audio().max(5).pickerData(mMediaModelList))
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Every row must span at least 1000 ms, and one short row blocks the save. For
                // example, start 3000 and end 3800 give 800, so the tip is shown instead.
                var isNext = true
                for (merge in mMergeList) {
                    if (merge.endTime - merge.startTime < 1000) {
                        isNext = false
                    }
                }
                if (isNext) {
                    // Nothing is saved here: once the permission is granted the video ad is shown,
                    // and saving starts from adCloseCallBack.
                    MyPermissionsUtils.requestPermissionsTurn(this@MixActivity,
                        object : MyPermissionsUtils.HavePermissionListener {
                            override fun havePermission() {
                                //有读写权限
                                showVideoAd()
                            }
                        },
                        "android.permission.MANAGE_EXTERNAL_STORAGE")

                } else {
                    showNormalTip(findViewById(R.id.topBar), "裁剪时长最短1秒钟")
                }

            }
        })
    }

    /**
     * 刷新界面
     */
    private fun refreshView() {
        // Rebuilds every row from scratch, creating a new MediaPlayer per row and storing it in
        // merge.mediaPlayer.
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()
        for ((index, merge) in mMergeList.withIndex()) {
            val view: View = LayoutInflater.from(this@MixActivity)
                .inflate(R.layout.item_music1, findViewById(R.id.ll_music_list), false)
            // Odd-indexed rows (the second and fourth) get the alternate wave, slider images and
            // colour. Even rows keep the layout's defaults.
            if (index % 2 == 1) {
                view.findViewById<CropView1>(R.id.crop_view1)
                    .setCropMusicResource(R.mipmap.audio_icon_wave)
                view.findViewById<CropView1>(R.id.crop_view1)
                    .setCropLeftResource(R.mipmap.ic_crop_slider_left)
                view.findViewById<CropView1>(R.id.crop_view1)
                    .setCropRightResource(R.mipmap.ic_crop_slider_right)
                view.findViewById<CropView1>(R.id.crop_view1)
                    .setViewColor(Color.parseColor("#FB476A"))
            }
            // Posted so the crop view refreshes only after the row has been added to the list
            // below.
            view.findViewById<CropView1>(R.id.crop_view1).post {
                view.findViewById<CropView1>(R.id.crop_view1).refreshView()
            }
            view.findViewById<TextView>(R.id.tv_title1).text = merge.mediaModel.name
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(merge.mediaModel.path)
            mediaPlayer.isLooping = false
            // prepare runs synchronously on the UI thread. An unreadable path makes setDataSource
            // or prepare throw out of refreshView.
            mediaPlayer.prepare()
            mediaPlayer.setOnPreparedListener {
                // isPrepared limits this setup to once per MergeModel, so the listener and the
                // initial endTime are set only the first time.
                if (merge.isPrepared) return@setOnPreparedListener
                view.findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                view.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.updateTime3(mediaPlayer.duration)
                // Times are in milliseconds, since startTime goes straight to seekTo and
                // updateTime3 and duration bounds the crop view.
                view.findViewById<CropView1>(R.id.crop_view1).setListener(mediaPlayer.duration,
                    object : CropView1.Listener {
                        override fun onUpdateTime(startTime: Int, endTime: Int) {
                            if (merge.startTime != startTime) {
                                merge.startTime = startTime
                                // Only a moved start seeks playback; dragging the end leaves the
                                // play position alone.
                                merge.mediaPlayer?.seekTo(merge.startTime)
                            }
                            if (merge.endTime != endTime) {
                                merge.endTime = endTime
                            }

                            view.findViewById<TextView>(R.id.tv_time1).text = MediaUtils.updateTime3(startTime)
                            view.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.updateTime3(endTime)
                        }
                    })
                // The default range ends at the full duration, so an untouched row is trimmed only
                // by its start.
                merge.endTime = mediaPlayer.duration
                merge.isPrepared = true
            }
            mediaPlayer.setOnCompletionListener {
                view.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                    .setImageResource(R.mipmap.audio_icon_play)
            }
            merge.mediaPlayer = mediaPlayer
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_delete1)
                .setOnClickListener {
                    // The player is paused and released before removal, because this row's player
                    // is dropped for good.
                    if (merge.mediaPlayer?.isPlaying == true) {
                        merge.mediaPlayer?.pause()
                    }
                    merge.mediaPlayer?.release()
                    // The index is looked up at click time because earlier deletions shift
                    // positions. It is then removed from both lists and the layout to keep them
                    // aligned.
                    val mergeIndex = mMergeList.indexOf(merge)
                    mMediaModelList.removeAt(mergeIndex)
                    mMergeList.removeAt(mergeIndex)
                    val layout = findViewById<LinearLayout>(R.id.ll_music_list)
                    layout.removeViewAt(mergeIndex)
                    // Mixing needs two tracks, so the save controls hide once fewer than two rows
                    // remain.
                    if (layout.childCount < 2) {
                        findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.GONE
                        findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.GONE
                    }
                    // Re-hides the divider on whichever row is now first.
                    refreshLine()
                }
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                .setOnClickListener {
                    // Only one row plays at a time: any other playing player is paused and its
                    // icon reset. The index here matches the child position because the lists stay
                    // aligned.
                    mMergeList.forEachIndexed { index, other ->
                        if (other != merge) {
                            if (other.mediaPlayer?.isPlaying == true) {
                                other.mediaPlayer?.pause()
                                val layout =
                                    findViewById<LinearLayout>(R.id.ll_music_list)
                                val childAt = layout.getChildAt(index)
                                childAt.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                                    .setImageResource(R.mipmap.audio_icon_play)
                            }
                        }
                    }

                    if (merge.mediaPlayer?.isPlaying == true) {
                        merge.mediaPlayer?.pause()
                        view.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                            .setImageResource(R.mipmap.audio_icon_play)
                    } else {
                        merge.mediaPlayer?.start()
                        view.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                            .setImageResource(R.mipmap.audio_icon_pause)
                    }
                }
            view.findViewById<SeekBar>(R.id.sb_volume1)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Progress is divided by 100, so 80 gives 0.8. change later passes this to
                        // FFmpeg's volume filter.
                        merge.volume = progress.toFloat() / 100
                        view.findViewById<TextView>(R.id.tv_volume_p1).text = "$progress%"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                })
            // The divider is hidden only on the first row.
            view.findViewById<View>(R.id.v_line).visibility = if (index > 0) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.ll_music_list).addView(view)
        }
        // Save controls appear only with two or more rows, which is the least amix needs.
        if (findViewById<LinearLayout>(R.id.ll_music_list).childCount >= 2) {
            findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.VISIBLE
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.GONE
            findViewById<QMUIAlphaImageButton>(R.id.qib_save).visibility = View.GONE
        }
    }

    /**
     * Updates the dividers after a deletion without rebuilding rows or players.
     */
    fun refreshLine() {
        for (i in 0 until findViewById<LinearLayout>(R.id.ll_music_list).childCount) {
            val childAt = findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(i)
            childAt.findViewById<View>(R.id.v_line).visibility = if (i > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Closing the ad is what starts the save. Posting to the top bar defers it to a later pass of
     * the UI thread.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()

        findViewById<QMUITopBarLayout>(R.id.topBar).post(object : Runnable {
            override fun run() {
                save()
            }
        })
    }


    /**
     * The temp list is cleared so paths from an earlier attempt are not mixed in again; the trim
     * chain then starts at the first row.
     */
    private fun save() {
        showLoadingC("混合中")
        mTempPaths.clear()
        change(0)
    }

    /**
     * 找出待裁剪音频,裁剪,调整音量
     */
    private fun change(position: Int) {
        // Trims and re-levels the track at position into a temp mp3. The next position starts only
        // from onFinish, so the steps run one at a time. An error ends the chain, and earlier temp
        // files stay in the cache folder.
        val cacheTempPath = App.getContext().cacheTempPath
        // Names come from the position, such as temp0.mp3 and temp1.mp3, so each save reuses the
        // same names.
        val tempFilePath = "$cacheTempPath/temp$position.mp3"
        mTempPaths.add(tempFilePath)
        val merge = mMergeList[position]
        val tempCmd = RxFFmpegCommandList()
        tempCmd.append("-i")
        tempCmd.append(merge.mediaModel.path)
        tempCmd.append("-ss")
        tempCmd.append((merge.startTime / 1000.0).toString())
        tempCmd.append("-t")
        // Seconds with the milliseconds kept. For example, start 2500 and end 7900 give
        // "-ss 2.5 -t 5.4"; every range must span at least 1000 ms before saving.
        tempCmd.append(((merge.endTime - merge.startTime) / 1000.0).toString())
        tempCmd.append("-af")
        // Builds a filter such as volume=0.8 from the row's seekbar value.
        tempCmd.append("volume=${merge.volume}")
        tempCmd.append(tempFilePath)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                val nextPosition = position + 1
                // With three rows the calls run change(0), change(1), change(2) and then mix.
                if (nextPosition >= mMergeList.size) {
                    // 音频裁剪完毕开始混合
                    mix()
                } else {
                    change(nextPosition)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-change-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-change-onCancel")
            }

            // Hides the loading view and stops here; no later position or mix is started.
            override fun onError(message: String) {
                hideLoading()
                showErrorTip(findViewById(R.id.topBar), "音频有误或已被处理过！")
            }
        }
        val cmd = tempCmd.build()
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd)
            .safeSubscribe(mRxFFmpegSubscriber)
    }

    /**
     * 音频裁剪完毕,开始混合
     */
    private fun mix() {
        // The mixed file gets a random name under the app's audio folder.
        val outFilePath =
            "${App.getContext().audioPath}/${FileUtils.getRandomFileName()}.mp3"
        val tempCmd = RxFFmpegCommandList()
        for (tempPath in mTempPaths) {
            tempCmd.append("-i")
            tempCmd.append(tempPath)
        }
        tempCmd.append("-filter_complex")
        val rbMix1 = findViewById<RadioButton>(R.id.rb_mix1)
        // inputs equals the number of temp files. With tracks of 10 s, 25 s and 40 s, rb_mix1
        // checked gives 40 s of output, and unchecked gives 10 s.
        tempCmd.append("amix=inputs=${mTempPaths.size}:duration=${if (rbMix1.isChecked) "longest" else "shortest"}")
        tempCmd.append("-f")
        // 手动设置输出格式
        tempCmd.append("mp3")
        tempCmd.append(outFilePath)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // File deletion runs off the UI thread, then the UI work returns to it. The media
                // scan, toast and finish happen only after the temp files are gone.
                thread {
                    // 删除mTempPaths中的所有文件
                    for (tempPath in mTempPaths) {
                        FileUtils.delFile(tempPath)
                    }
                    runOnUiThread {
                        hideLoading()
                        MediaUtils.refreshSystemMedia(mContext, outFilePath)
                        Toast.makeText(this@MixActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-onCancel")
            }

            // Temp files are left in place when the mix fails.
            override fun onError(message: String) {
                hideLoading()
                showErrorTip(findViewById(R.id.topBar), "音频有误或已被处理过！")
            }
        }
        val cmd = tempCmd.build()
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd)
            .safeSubscribe(mRxFFmpegSubscriber)
    }

    override fun onPause() {
        super.onPause()
        // Pauses whichever player is playing and resets its icon, the same way the play handler
        // does for other rows.
        for ((index, merge) in mMergeList.withIndex()) {
            if (merge.mediaPlayer?.isPlaying == true) {
                merge.mediaPlayer?.pause()
                val layout = findViewById<LinearLayout>(R.id.ll_music_list)
                val childAt = layout.getChildAt(index)
                childAt.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                    .setImageResource(R.mipmap.audio_icon_play)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes only the FFmpeg job in progress, then releases every row's player.
        mRxFFmpegSubscriber?.dispose()
        mMergeList.forEach { it.mediaPlayer?.release() }
    }
}
