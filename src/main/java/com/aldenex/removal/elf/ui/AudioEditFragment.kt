/*
 * Shows a three-item tab list and a feed ad, and defers each tab tap until a video ad closes. A
 * tap stores its position in clickPos and shows the ad. When the ad closes, fragmentAdClose turns
 * that position into an audio or video picker launch, or opens MergeActivity. The picker result
 * comes back to the callback registered in onAttach, which opens an editing screen chosen by the
 * request code. The launcher must exist before any tap, so registration happens in onAttach.
 */
package com.aldenex.removal.elf.ui

import android.content.Context
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdFragment
import com.aldenex.removal.elf.adapter.TabAdapter
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.model.PickerMediaResult
import com.aldenex.removal.elf.ui.second.AdjustActivity
import com.aldenex.removal.elf.ui.second.AudioActivity
import com.aldenex.removal.elf.ui.second.CompressActivity
import com.aldenex.removal.elf.ui.second.CropActivity
import com.aldenex.removal.elf.ui.second.FadeActivity
import com.aldenex.removal.elf.ui.second.MergeActivity
import com.aldenex.removal.elf.ui.second.SpeedActivity
import com.aldenex.removal.elf.ui.second.VolumeActivity
import com.aldenex.removal.elf.view.PickerMediaContract
import kotlinx.android.synthetic.main.fragment_edit_audio.*
import org.jetbrains.anko.startActivity

class AudioEditFragment : AdFragment() {

    private lateinit var pickerMedia: ActivityResultLauncher<PickerMediaParameter>

    private lateinit var tabAdapter : TabAdapter
    /**
     * Three icons give tab positions 0 to 2, the only values fragmentAdClose handles.
     */
    private val types = arrayListOf<Int>(R.mipmap.main3_fun01, R.mipmap.main3_fun02, R.mipmap.main3_fun03)


    /**
     * -1 means no tap is waiting for an ad to close.
     */
    private var clickPos = -1

    override fun getLayoutId(): Int = R.layout.fragment_edit_audio

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Activity-result launchers must be registered before the fragment is started, which is
        // why this runs in onAttach rather than when the view is set up.
        pickerMedia = registerForActivityResult(
            PickerMediaContract(),
            object : ActivityResultCallback<PickerMediaResult> {
                override fun onActivityResult(result: PickerMediaResult) {
                    // A cancelled picker does nothing.
                    if (!result.isPicker) {
                        return
                    }
                    // Only the first picked item is passed on.
                    val item = result.resultData[0]
                    // The request code is the tab position set in fragmentAdClose, so from this
                    // fragment only 0 (tab 0, audio picker, CropActivity) and 1 (tab 1, video
                    // picker, AudioActivity) arrive; the other branches need other codes.
                    when (result.requestCode) {
                        13 -> {
                            // context is the onAttach parameter captured by this callback.
                            VolumeActivity.show(context, item)
                        }
                        6 -> {
                            SpeedActivity.show(context, item)
                        }
                        1 -> {
                            AudioActivity.show(context, item)
                        }
                        0 -> {
                            CropActivity.show(context, item)
                        }
                        5 -> {
                            // CompressActivity receives only the file path, not the whole item.
                            CompressActivity.show(context, item.path)
                        }
                        8 -> {
                            AdjustActivity.show(context, item)
                        }
                        7 -> {
                            FadeActivity.show(context, item)
                        }

                        else -> {

                        }
                    }
                }
            })
    }

    override fun initKotlinWidget() {
        //初始化信息流广告
        showFeedAd(requireView().findViewById(R.id.fl_feed))

        tabList.layoutManager = LinearLayoutManager(context)
        tabAdapter = TabAdapter(types)
        tabList.adapter = tabAdapter

        // The tap itself opens nothing; the action waits for the ad to close.
        tabAdapter.setOnItemClickListener{ _: BaseQuickAdapter<*, *>, _: View, position: Int ->
            clickPos = position
            //点击后处理逻辑
            showVideoAd()
        }

    }

    override fun fragmentAdClose() {
        // Posting defers the launch to the view's message queue instead of running it inside the
        // ad-close callback.
        fl_feed.post {
            if(clickPos != -1){
                when(clickPos){
                    0 -> pickerMedia.launch(PickerMediaParameter().audio().requestCode(clickPos))
                    1 -> pickerMedia.launch(PickerMediaParameter().video().requestCode(clickPos))
                    2 -> requireActivity().startActivity<MergeActivity>()
                }

            }
            // Reset so a later ad close without a new tap launches nothing.
            clickPos = -1
        }
    }

}
