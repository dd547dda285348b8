/*
 * Lets the user pick one audio file, trim it with two draggable handles, preview it, pick a
 * bundled background track from the assets folder "music", and merge the two into a new MP3.
 * Picking a file calls initView, which sets up the main player, the trim handles and an empty
 * track list. The list is filled only after the background button is pressed. startTime and
 * endTime, in milliseconds, are written by the handle drags and read by the polling handler.
 * Saving checks that a track is chosen, asks for storage permission, copies the asset to the cache
 * directory on a worker thread, then runs an EpEditor command that writes the mix.
 */
package com.aldenex.removal.elf.ui.second

import VideoHandle.EpEditor
import VideoHandle.OnEditorListener

import android.Manifest
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.adapter.MusicAdapter
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.model.PickerMediaResult
import com.aldenex.removal.elf.util.AssetsUtils
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.ImageUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils
import com.aldenex.removal.elf.view.PickerMediaContract

import java.io.File

import kotlin.concurrent.thread

class MixingActivity : AdActivity(), MusicAdapter.Listener {

    /**
     * Created in initView, so it stays uninitialized until an audio file is picked; the save
     * button checks this before reading it.
     */
    private lateinit var adapter: MusicAdapter
    /**
     * The picked main audio; null until the picker returns a result.
     */
    private var mediaModel: MediaModel? = null
    /**
     * Main player position saved in onPause and restored in onResume.
     */
    private var msec = 0
    /**
     * Drag limits in pixels, taken from the handles' x positions after first layout. rightCutX is
     * also the full-width scale when a handle position is turned into a time.
     */
    private var leftCutX = 0F
    private var rightCutX = 0F
    /**
     * Selected range in milliseconds. endTime is set to the file duration once the file is
     * prepared, and the right handle narrows it.
     */
    private var startTime = 0
    private var endTime = 0
    /**
     * Plays the picked audio. It is separate from mMediaPlayer, which previews background tracks.
     */
    val modelMediaPlayer = MediaPlayer()
    /**
     * Main-looper handler for the range check. Each tick is an empty message, and the runnable
     * sends the next one, so ticks chain until playback stops or reaches endTime.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        private val runnable = Runnable {
            start()
        }

        // Starts the chain; it is called each time the main player starts.
        fun start() {
            sendEmptyMessage(0)
        }

        // Polls while playing and stops at the selected end time
        override fun handleMessage(msg: Message) {
            // Polls every 50 ms while playing. Once playback reaches endTime, it pauses, rewinds
            // to startTime and resets the play icon, so only the selected range is heard; a pause
            // before that only ends the polling.
            if (modelMediaPlayer.isPlaying && modelMediaPlayer.currentPosition < endTime) {
                postDelayed(runnable, 50L)
            } else if (modelMediaPlayer.currentPosition >= endTime) {
                if (modelMediaPlayer.isPlaying) {
                    modelMediaPlayer.pause()
                }
                modelMediaPlayer.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.audio_icon_play)
            }
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_mixing
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("音频添加背景乐")
        findViewById<QMUITopBarLayout>(R.id.topBar)
            .addLeftBackImageButton()
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            })

        // Turns off the swipe-back gesture when the content root is a SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                ?.let { (it as SwipeBackLayout).setEnableSwipeBack(false) }
        }
        // Registered inside init, before the activity starts, because activity result registration
        // requires that. Only the first result item is read, and max(1) limits the picker to one
        // audio file.
        val launcher =
            registerForActivityResult(PickerMediaContract(), object : ActivityResultCallback<PickerMediaResult> {
                override fun onActivityResult(result: PickerMediaResult) {
                    if (result.isPicker) {
                        mediaModel = result.resultData[0]
                        // initView hides the add button, so this runs once per activity.
                        initView()
                    }
                }
            })
        findViewById<QMUIAlphaImageButton>(R.id.add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                launcher.launch(PickerMediaParameter().audio().max(1))
            }
        })
        findViewById<QMUIAlphaImageButton>(R.id.addBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Background tracks need a main audio first. The button hides itself, and the list
                // slides in before loadData fills it.
                if (mediaModel != null) {
                    findViewById<QMUIAlphaImageButton>(R.id.addBack).visibility = View.GONE
                    slideIn(findViewById<RecyclerView>(R.id.recycler_audio_bg))
                    loadData()
                } else {
                    showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "请先添加初始音频")
                }

            }
        })
        findViewById<QMUITopBarLayout>(R.id.topBar)
            .addRightTextButton("保存", R.id.top_bar_right_image)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // usePosition -1 means no background track has been chosen in the adapter,
                    // and there is none to choose before the list is loaded.
                    if (!::adapter.isInitialized || adapter.usePosition == -1) {
                        showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "未使用背景音乐！")
                    } else {
                        // copyMusic runs only from the granted-permission callback.
                        MyPermissionsUtils.requestPermissionsTurn(
                            this@MixingActivity,
                            object : MyPermissionsUtils.HavePermissionListener {
                                override fun havePermission() {
                                    copyMusic()
                                }
                            },
                            Manifest.permission.MANAGE_EXTERNAL_STORAGE
                        )
                    }
                }
            })
        showSecondPageAd_TwoBanner(findViewById<FrameLayout>(R.id.bannerView), findViewById<FrameLayout>(R.id.bannerView2))
    }

    /**
     * Slides the view in from the right over 2000 ms and marks it VISIBLE when the animation ends.
     */
    private fun slideIn(view: View) {
        QMUIViewHelper.slideIn(
            view, 2000, object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    view.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            }, true, QMUIDirection.RIGHT_TO_LEFT
        )
    }


    private fun initView() {
        findViewById<QMUIAlphaImageButton>(R.id.add).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_cutter_audio2).visibility = View.VISIBLE
        findViewById<QMUIAlphaImageButton>(R.id.ib_play).visibility = View.VISIBLE

        modelMediaPlayer.setDataSource(mediaModel?.path)
        modelMediaPlayer.isLooping = false
        modelMediaPlayer.prepare()
        // Shows the full length and widens the range end to the whole file.
        modelMediaPlayer.setOnPreparedListener { findViewById<TextView>(R.id.tv_end_time).text = MediaUtils.updateTime3(modelMediaPlayer.duration); endTime = modelMediaPlayer.duration }
        // The file's end rewinds to the range start, as the range's end does.
        modelMediaPlayer.setOnCompletionListener { findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.audio_icon_play); modelMediaPlayer.seekTo(startTime) }
        // Posted so it runs after layout, when the handles have their widths. The waveform and
        // both backgrounds are inset by half a handle width, so their edges line up with the
        // handles' centers. The handles' starting x values then become the drag limits.
        findViewById<ImageView>(R.id.iv_cutter_left).post(object : Runnable {
            override fun run() {
                val layoutParams: RelativeLayout.LayoutParams =
                    findViewById<ImageView>(R.id.iv_cutter_audio).layoutParams as RelativeLayout.LayoutParams
                layoutParams.marginStart = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                layoutParams.marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                findViewById<ImageView>(R.id.iv_cutter_audio).layoutParams = layoutParams

                val layoutParams1: RelativeLayout.LayoutParams =
                    findViewById<View>(R.id.v_cutter_audio_bg).layoutParams as RelativeLayout.LayoutParams
                layoutParams1.height = findViewById<ImageView>(R.id.iv_cutter_audio).height
                layoutParams1.marginStart = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                layoutParams1.marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                findViewById<View>(R.id.v_cutter_audio_bg).layoutParams = layoutParams1

                val layoutParams2: RelativeLayout.LayoutParams =
                    findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams
                layoutParams2.height = findViewById<ImageView>(R.id.iv_cutter_audio).height
                layoutParams2.marginStart = -findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                layoutParams2.marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams = layoutParams2

                leftCutX = findViewById<ImageView>(R.id.iv_cutter_left).getX()
                rightCutX = findViewById<ImageView>(R.id.iv_cutter_right).getX()
            }
        })

        // event.x is relative to the handle, which moves with the finger. The offset from the
        // ACTION_DOWN point is therefore the drag distance on every move.
        findViewById<ImageView>(R.id.iv_cutter_left).setOnTouchListener(object : View.OnTouchListener {
            private var lastLeftX = 0F
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val x = event.x
                if (event.action == MotionEvent.ACTION_DOWN) {
                    lastLeftX = event.x
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    // Keeps the left handle between leftCutX and one handle width before the right
                    // handle, so the handles never cross.
                    if (findViewById<ImageView>(R.id.iv_cutter_left).x + (x - lastLeftX) < leftCutX) {
                        findViewById<ImageView>(R.id.iv_cutter_left).x = leftCutX
                    } else {
                        if (findViewById<ImageView>(R.id.iv_cutter_left).x + (x - lastLeftX) > findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(
                                R.id.iv_cutter_left
                            ).width
                        ) {
                            findViewById<ImageView>(R.id.iv_cutter_left).x = findViewById<ImageView>(R.id.iv_cutter_right).x -
                                    findViewById<ImageView>(R.id.iv_cutter_left).width
                        } else {
                            findViewById<ImageView>(R.id.iv_cutter_left).x = findViewById<ImageView>(R.id.iv_cutter_left).x + (x - lastLeftX)
                        }
                    }
                    // The highlighted band starts at the left handle's center and reaches to the
                    // right handle.
                    findViewById<View>(R.id.v_cutter_audio_bg1).x =
                        findViewById<ImageView>(R.id.iv_cutter_left).x + findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                    val layoutParams: RelativeLayout.LayoutParams =
                        findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams
                    layoutParams.width = (findViewById<ImageView>(R.id.iv_cutter_right).x -
                            findViewById<ImageView>(R.id.iv_cutter_left).x).toInt()
                    findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams = layoutParams
                    // Example: with rightCutX 600 px, the left handle at 150 px and a duration of
                    // 120000 ms, 150 / 600 * 120000 gives 30000 ms.
                    startTime = if (findViewById<ImageView>(R.id.iv_cutter_left).x == 0F) {
                        0
                    } else {
                        (findViewById<ImageView>(R.id.iv_cutter_left).x / rightCutX * modelMediaPlayer.duration).toInt()
                    }
                    findViewById<TextView>(R.id.tv_start_time).text = MediaUtils.updateTime3(startTime)
                    // Seeking here makes the next play start from the new range start.
                    modelMediaPlayer.seekTo(startTime)
                }
                return true
            }
        })

        findViewById<ImageView>(R.id.iv_cutter_right).setOnTouchListener(object : View.OnTouchListener {
            private var lastRightX = 0F
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val x = event.x
                if (event.action == MotionEvent.ACTION_DOWN) {
                    lastRightX = event.x
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    // Keeps the right handle between one handle width past the left handle and
                    // rightCutX.
                    if (findViewById<ImageView>(R.id.iv_cutter_right).x + (x - lastRightX) > rightCutX) {
                        findViewById<ImageView>(R.id.iv_cutter_right).x = rightCutX
                    } else {
                        if (findViewById<ImageView>(R.id.iv_cutter_right).x + (x - lastRightX) < findViewById<ImageView>(
                                R.id.iv_cutter_left
                            ).x + findViewById<ImageView>(R.id.iv_cutter_left).width
                        ) {
                            findViewById<ImageView>(R.id.iv_cutter_right).x = findViewById<ImageView>(R.id.iv_cutter_left).x +
                                    findViewById<ImageView>(R.id.iv_cutter_left).width
                        } else {
                            findViewById<ImageView>(R.id.iv_cutter_right).x = findViewById<ImageView>(R.id.iv_cutter_right).x + (x - lastRightX)
                        }
                    }
                    val layoutParams: RelativeLayout.LayoutParams =
                        findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams
                    layoutParams.width = (findViewById<ImageView>(R.id.iv_cutter_right).x -
                            findViewById<ImageView>(R.id.iv_cutter_left).x).toInt()
                    findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams = layoutParams
                    // Measured back from the end of the file. Example: with rightCutX 600 px, the
                    // handle at 450 px and a duration of 120000 ms, 120000 - 150 / 600 * 120000
                    // gives 90000 ms. With the handle at rightCutX, endTime is the full duration.
                    // This handle does not seek the player.
                    endTime = if (findViewById<ImageView>(R.id.iv_cutter_right).x == rightCutX) {
                        modelMediaPlayer.duration
                    } else {
                        modelMediaPlayer.duration -
                            ((rightCutX - findViewById<ImageView>(R.id.iv_cutter_right).x) / rightCutX * modelMediaPlayer.duration).toInt()
                    }
                    findViewById<TextView>(R.id.tv_end_time).text = MediaUtils.updateTime3(endTime)
                }
                return true
            }
        })

        findViewById<QMUIAlphaImageButton>(R.id.ib_play).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Any background preview is stopped first so only one player is heard, and its row
                // loses the playing mark.
                if (mMediaPlayer.isPlaying) {
                    mMediaPlayer.pause()
                    adapter.updatePlayPosition(-1)
                }
                if (modelMediaPlayer.isPlaying) {
                    findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.audio_icon_play)
                    modelMediaPlayer.pause()
                } else {
                    findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.audio_icon_pause)
                    modelMediaPlayer.start()
                    // Polling restarts with each play, so the stop at endTime applies on every
                    // run.
                    mHandler.start()
                }
            }
        })

        // The list starts empty; loadData fills it when the background button is pressed.
        adapter = MusicAdapter(arrayListOf()).setListener(this);
        findViewById<RecyclerView>(R.id.recycler_audio_bg).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_audio_bg).adapter = adapter
        (findViewById<RecyclerView>(R.id.recycler_audio_bg).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
    }

    private val musicFolderName = "music"
    /**
     * Lists the file names in the assets music folder on a worker thread and passes them to the
     * adapter on the UI thread. A null listing or any exception goes to the catch block, which
     * hides the loading view and shows an error tip.
     */
    private fun loadData() {
        showLoading("")
        val musicNames = ArrayList<String>()
        thread {
            try {
                val files = assets.list(musicFolderName)
                for (item in files!!) {
                    musicNames.add(item)
                }
                runOnUiThread {
                    hideLoading()
                    adapter.setNewInstance(musicNames)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    hideLoading()
                    showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "加载数据失败！")
                }
            }
        }
    }

    /**
     * Previews background tracks. Its state drives the adapter's playing row through
     * updatePlayPosition.
     */
    private val mMediaPlayer = MediaPlayer()
    /**
     * Called by the adapter when a row is tapped. If the tapped row is the one playing, the player
     * pauses and the mark is cleared, so a second tap stops playback. Otherwise the player is
     * reset, loaded with the chosen asset and started, and that row is marked as playing. An error
     * shows a toast and leaves the mark as it was.
     */
    override fun onPlay(item: String, playPosition: Int, position: Int) {
        if (modelMediaPlayer.isPlaying) {
            modelMediaPlayer.pause()
            findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.audio_icon_play)
        }
        try {
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                if (playPosition == position) {
                    adapter.updatePlayPosition(-1)
                    return
                }
            }
            mMediaPlayer.reset()
            val fileDescriptor = assets.openFd("$musicFolderName/${item}")
            mMediaPlayer.setDataSource(
                fileDescriptor.fileDescriptor,
                fileDescriptor.startOffset,
                fileDescriptor.length
            )
            // The player holds its own copy of the descriptor.
            fileDescriptor.close()
            mMediaPlayer.isLooping = false
            mMediaPlayer.prepare()
            mMediaPlayer.setOnCompletionListener { adapter.updatePlayPosition(-1) }
            mMediaPlayer.start()
            adapter.updatePlayPosition(position)
        } catch (e: Exception) {
            Toast.makeText(this, "播放失败！", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * The duration comes from the two time labels, not straight from startTime and endTime. An
     * all-zero duration is refused. The chosen asset is copied to the cache directory once and
     * reused by name on later saves. A failed copy removes any partial file. In both the found and
     * the copied case, save runs on the UI thread.
     */
    private fun copyMusic() {
        val duration = MediaUtils.calcTime3(
            findViewById<TextView>(R.id.tv_start_time).text.toString(),
            findViewById<TextView>(R.id.tv_end_time).text.toString()
        )
        if (duration == "00:00:00") {
            showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "时长不能为0秒！")
            return
        }
        showLoading("")
        thread {
            val assetPath =
                musicFolderName + File.separator + adapter.getItem(adapter.usePosition)
            val cachePath = App.getContext().cachePath + File.separator +
                    adapter.getItem(adapter.usePosition)
            if (File(cachePath).exists()) {
                runOnUiThread {
                    save(cachePath, duration)
                }
            } else {
                if (AssetsUtils.copyFile(this@MixingActivity, assetPath, cachePath)) {
                    runOnUiThread {
                        save(cachePath, duration)
                    }
                } else {
                    FileUtils.delFile(cachePath)
                    runOnUiThread {
                        hideLoading()
                        Toast.makeText(this@MixingActivity, "保存失败！", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Mixes the trimmed main audio with the cached background track into a timestamped MP3 under
     * the app's audio path.
     */
    private fun save(
        bgMusicPath: String,
        duration: String
    ) {
        val outPath = "${App.getContext().audioPath}/audio_mix_${ImageUtils.getTimeStamp()}.mp3"
        // The first input is cut to start at the shown start time and last duration. The output
        // is cut from zero to duration. amerge joins the two streams, -ac 2 makes the output
        // stereo, and libmp3lame encodes it as VBR quality 4.
        val epConfig = arrayOf("-ss", "${findViewById<TextView>(R.id.tv_start_time).text}", "-t", duration, "-i", "${mediaModel?.path}",
            "-i", bgMusicPath, "-ss", "00:00:00", "-t", duration, "-filter_complex", "amerge", "-ac", "2", "-c:a", "libmp3lame", "-q:a", "4", outPath)
        // On success the output path is passed to refreshSystemMedia and the page closes. On
        // failure the output is removed through MediaUtils and deleted from disk. Both callbacks
        // switch to the UI thread.
        EpEditor.execCmd(epConfig, 0, object : OnEditorListener {
            override fun onSuccess() {
                runOnUiThread {
                    hideLoading()
                    ImageUtils.refreshSystemMedia(this@MixingActivity, outPath)
                    Toast.makeText(this@MixingActivity, "音频已保存~", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onFailure() {
                runOnUiThread {
                    hideLoading()
                    MediaUtils.deleteAudio(this@MixingActivity, outPath)
                    FileUtils.delFile(outPath)
                    Toast.makeText(this@MixingActivity, "保存失败！", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onProgress(progress: Float) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Returns the main player to the position saved in onPause; msec is 0 on the first resume.
        modelMediaPlayer.seekTo(msec)
    }

    override fun onDestroy() {
        super.onDestroy()
        // No tick may reach the player once it is released.
        mHandler.removeCallbacksAndMessages(null)
        modelMediaPlayer.release()
        mMediaPlayer.release()
    }

    override fun onPause() {
        // The position is saved before the player pauses. The background preview is reset, not
        // just paused, so the next tap on a row reloads its track.
        msec = modelMediaPlayer.currentPosition
        findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.audio_icon_play)
        if (modelMediaPlayer.isPlaying) {
            modelMediaPlayer.pause()
        }
        if (mMediaPlayer.isPlaying) {
            mMediaPlayer.pause()
            mMediaPlayer.reset()
            adapter.updatePlayPosition(-1)
        }
        super.onPause()
    }
}
