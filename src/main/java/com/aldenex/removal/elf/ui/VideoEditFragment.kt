/*
 * Offers four video-editing options, each gated by a video ad, then opens a picker and routes the
 * picked video to the matching editing screen. A tap stores its position in clickPos and plays the
 * ad. When the ad closes, fragmentAdClose launches the picker with that position as its request
 * code. The result callback registered in onAttach maps the code back to a screen.
 */
package com.aldenex.removal.elf.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdFragment
import com.aldenex.removal.elf.adapter.TabAdapter
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.ui.second.CompressActivity
import com.aldenex.removal.elf.ui.second.CutActivity
import com.aldenex.removal.elf.ui.second.RemoveActivity
import com.aldenex.removal.elf.ui.second.SplicingActivity
import com.aldenex.removal.elf.view.PickerMediaContract

/**
 * 视频编辑
 */
class VideoEditFragment : AdFragment() {

    //显示编辑选项
    private lateinit var tabAdapter: TabAdapter
    /**
     * -1 means no pending choice. A tap sets it, and fragmentAdClose consumes it and resets it, so
     * an ad closing without a new tap opens nothing.
     */
    private var clickPos = -1
    private lateinit var pickerMedia: ActivityResultLauncher<PickerMediaParameter>

    /**
     * The order of these icons fixes positions 0 to 3, which the picker result maps to cut,
     * splice, compress and remove.
     */
    private var types: ArrayList<Int> =
        arrayListOf(R.mipmap.main2_fun01, R.mipmap.main2_fun02, R.mipmap.main2_fun03, R.mipmap.main2_fun04)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The launcher is registered in onAttach because the Activity Result API requires
        // registration before the fragment is started.
        pickerMedia = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                // Only the first picked item is used.
                val media = result.resultData[0]
                // For example, tapping the third option gives clickPos 2 and request code 2, which
                // opens CompressActivity. Any code outside 0 to 3 does nothing.
                when (result.requestCode) {
                    0 -> {
                        //裁剪
                        CutActivity.show(context, media.path)
                    }
                    1 -> {
                        //合成
                        SplicingActivity.show(context, media.path)
                    }
                    2 -> {
                        // 压缩
                        CompressActivity.show(context, media.path)
                    }
                    3 -> {
                        RemoveActivity.show(context,media.path)
                    }
                }
            }
        }
    }

    override fun initKotlinWidget() {
        showFeedAd(requireView().findViewById(R.id.fl_feed))
        requireView().findViewById<RecyclerView>(R.id.tabList).layoutManager = LinearLayoutManager(context)
        tabAdapter = TabAdapter(types)
        requireView().findViewById<RecyclerView>(R.id.tabList).adapter = tabAdapter
        tabAdapter.setOnItemClickListener { _, _, position ->
            clickPos = position
            //播放广告
            showVideoAd()

        }


    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_edit_video
    }

    override fun fragmentAdClose() {
        //跳转
        requireView().findViewById<FrameLayout>(R.id.fl_feed).post(object : Runnable {
            override fun run() {
                if (clickPos != -1) {
                    pickerMedia.launch(PickerMediaParameter().video().requestCode(clickPos))
                }
                // It is reset even when nothing was launched.
                clickPos = -1
            }
        })
    }


}
