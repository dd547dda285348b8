/*
 * Adds fade-in and fade-out lengths, in whole seconds, to the audio crop screen it extends. The
 * two seek bars share one listener that refreshes both labels. When a command list is handed to
 * appendFilter, it adds an afade filter pair sized from the chosen range and the bar values.
 */
package com.aldenex.removal.elf.ui.second

import android.content.Context
import android.widget.SeekBar

import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.model.MediaModel

import io.microshow.rxffmpeg.RxFFmpegCommandList

import kotlinx.android.synthetic.main.activity_fade.*

import org.jetbrains.anko.startActivity

/**
 * 淡入淡出：同音频裁剪，保存时在所选区间开头淡入、结尾淡出（秒）
 */
class FadeActivity : CropActivity() {

    override fun getContentViewId(): Int = R.layout.activity_fade

    override fun title() = "淡入淡出"

    override fun init() {
        super.init()
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = showFade()
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        sb_fade_in.setOnSeekBarChangeListener(listener)
        sb_fade_out.setOnSeekBarChangeListener(listener)
        // Fills both labels once so they show the starting progress before any bar moves.
        showFade()
    }

    private fun showFade() {
        tv_fade_in.text = "淡入：${sb_fade_in.progress}秒"
        tv_fade_out.text = "淡出：${sb_fade_out.progress}秒"
    }

    /**
     * afade times count from the start of the output, so the fade-in always starts at 0. For
     * example, a range of 10000–40000 ms with a 5 s fade-out gives st=25.0; a 3 s range with a 5 s
     * fade-out gives max(0, -2), so st=0.
     */
    override fun appendFilter(list: RxFFmpegCommandList) {
        // 淡出从区间末尾往前数；淡出比区间长时从头开始
        val fadeOutStart = maxOf(0.0, (mEndTime - mStartTime) / 1000.0 - sb_fade_out.progress)
        list.append("-af")
            .append("afade=t=in:st=0:d=${sb_fade_in.progress},afade=t=out:st=$fadeOutStart:d=${sb_fade_out.progress}")
    }

    companion object {
        fun show(context: Context?, model: MediaModel) {
            // The media goes in the "Model" extra. A null context opens nothing.
            context?.startActivity<FadeActivity>("Model" to model)
        }
    }
}
