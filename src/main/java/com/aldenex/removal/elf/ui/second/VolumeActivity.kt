/*
 * Plays an audio file with an adjustable gain and, on save, writes a copy with that gain applied
 * through FFmpeg. The media model arrives as an intent extra; without it the screen closes. The
 * play button, the progress bar and VolumeHandler share msec and isScrollSeekBar: the handler
 * polls the player while it plays, and the bar writes a seek position back only when the user lets
 * go. The gain bar's step picks volumeFactor, which sets the player's volume and is passed to the
 * FFmpeg command, whose outcome VolumeCallback reports on the UI thread.
 */
package com.aldenex.removal.elf.ui.second

import android.content.Context
import android.content.res.AssetManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.widget.SeekBar
import android.widget.Toast

import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.ThisUtils

import kotlinx.android.synthetic.main.activity_volume.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity

class VolumeActivity : AdActivity() {
    /**
     * Set in init from the intent extra before initView runs; reading it earlier throws.
     */
    private lateinit var media: MediaModel
    /**
     * Public so VolumeHandler can poll it; released in onDestroy.
     */
    val mMediaPlayer = MediaPlayer()
    private val mHandler = VolumeHandler(this, Looper.getMainLooper())
    /**
     * Playback position in milliseconds, written by the play button, progress bar, handler and
     * lifecycle methods, and used as the resume point for the next start.
     */
    var msec = 0
    private var curVolume = 20
    private var maxVolume = 50
    private var stepVolume = 0

    private var audioMgr: AudioManager? = null
    private var assetMgr: AssetManager? = null
    private var name  = FileUtils.getRandomFileName()
    /**
     * Starts at 1.00, the same value step 4 yields, so playback is unchanged until the gain bar
     * moves.
     */
    private var volumeFactor = 1.00f
    private var targetPath = App.getContext().getAudioPath()
    /**
     * True while the user drags the progress bar, so VolumeHandler leaves the thumb alone.
     */
    var isScrollSeekBar = false
    override fun getContentViewId(): Int {
        return R.layout.activity_volume
    }

    override fun init() {
        topBar.setTitle("音量放大")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightTextButton("保存", R.id.top_bar_right_text).setOnClickListener { changeVolume() }
        // A missing extra shows a toast and finishes, so initView only runs with media set.
        intent.getParcelableExtra<MediaModel>(mediaModel)?.let {
            media = it
            initView()
            showSecondPageAd_TwoBanner(bannerView,bannerView2)
        } ?: run {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initView() {
        audioMgr = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        maxVolume = audioMgr?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
        // Integer division, e.g. a maximum of 15 gives 2.
        stepVolume = maxVolume / 6
        mMediaPlayer.run {
            setDataSource(media.path)
            isLooping = false
            prepare()
            setOnPreparedListener {
                tv_end_time.text = ThisUtils.updateTime(duration)
                // The bar's range is the duration in milliseconds, so its progress, msec and
                // seekTo share one unit.
                seek_bar_audio.max = duration
            }
            // Rewinds to the start so the next tap of play begins at zero.
            setOnCompletionListener {
                ib_play.setImageResource(R.mipmap.audio_icon_play)
                msec = 0
                seek_bar_audio.progress = msec
                mMediaPlayer.seekTo(msec)
            }
        }
        ib_play.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                // Saves the position so the next start resumes from it.
                msec = mMediaPlayer.currentPosition
                ib_play.setImageResource(R.mipmap.audio_icon_play)
                mMediaPlayer.pause()
            } else {
                mMediaPlayer.seekTo(msec)
                ib_play.setImageResource(R.mipmap.audio_icon_pause)
                mMediaPlayer.start()
                // Starts the polling loop, which stops by itself once the player is no longer
                // playing.
                mHandler.start()
            }
        }
        seek_bar_s.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Steps outside 0 to 10 leave the previous factor in place.
                updateVolumeFactor(progress)
                mMediaPlayer.setVolume(volumeFactor,volumeFactor)
                // For example, step 5 shows "1.5x".
                num.text = ""+volumeFactor+"x"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        seek_bar_audio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isScrollSeekBar = true
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isScrollSeekBar = false
                // The player only seeks on release; while dragging, only the time label follows
                // the thumb.
                msec = seek_bar_audio.progress
                mMediaPlayer.seekTo(msec)
            }
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_start_time.text = ThisUtils.updateTime(progress)
            }
        })


    }



    fun changeVolume(){
        // Keeps the source's suffix, so the output has the same extension as the input.
        val outFilePath = App.getContext().getAudioPath()+"/audio_volume_"+ FileUtils.getRandomFileName()+FileUtils.getSuffix(media.name)
        // The command runs off the main thread; VolumeCallback moves its UI work back.
        GlobalScope.launch {
            FFmpegCommand.runCmd(
                    FFmpegUtils.changeVolume(media.path, volumeFactor, outFilePath),
                    callback("音频音量修改", outFilePath))
        }
    }




    private fun adjustVolume() {
        audioMgr?.setStreamVolume(AudioManager.STREAM_MUSIC,
            curVolume, AudioManager.FLAG_PLAY_SOUND)
    }
    override fun onResume() {
        super.onResume()
        // Restores the position saved in onPause.
        mMediaPlayer.seekTo(msec)
    }
    override fun onDestroy() {
        super.onDestroy()
        // No tick may reach the player once it is released.
        mHandler.removeCallbacksAndMessages(null)
        mMediaPlayer.release()
    }
    override fun onPause() {
        // Records the position before pausing so onResume and the next play resume there.
        msec = mMediaPlayer.currentPosition
        ib_play.setImageResource(R.mipmap.audio_icon_play)
        if (mMediaPlayer.isPlaying) mMediaPlayer.pause()
        super.onPause()
    }
    companion object {
        private const val mediaModel = "mediaModel"
        private const val paramsType = "paramsType"
        @JvmStatic
        fun show(context: Context?, model: MediaModel) {
            // Passes the model as an extra under the same key init reads; a null context starts
            // nothing.
            context?.startActivity<VolumeActivity>(mediaModel to model)
        }
    }
    /**
     * The callback gets the output path so it can act on that file when the command ends.
     */
    private fun callback(msg: String, path: String): CommonCallBack {
        return VolumeCallback(this, path)
    }

    // Maps the seek bar step to a volume multiplier.
    fun updateVolumeFactor(step: Int){
        // For example, step 2 halves the level, step 4 leaves it unchanged and step 10 quadruples
        // it.
        when(step){
            0-> volumeFactor = 0.10f
            1-> volumeFactor = 0.20f
            2-> volumeFactor = 0.50f
            3-> volumeFactor = 0.75f
            4-> volumeFactor = 1.00f
            5-> volumeFactor = 1.50f
            6-> volumeFactor = 2.00f
            7-> volumeFactor = 2.50f
            8-> volumeFactor = 3.00f
            9-> volumeFactor = 3.50f
            10-> volumeFactor = 4.00f
        }
    }
}
