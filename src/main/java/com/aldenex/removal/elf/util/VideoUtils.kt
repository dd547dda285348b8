/*
 * Reads video duration and pulls thumbnail frames with MediaMetadataRetriever, and finds an audio
 * track in a MediaExtractor. Each getCoverData overload goes through getVideoInfo, which opens the
 * source on a new thread and hands the retriever to a block. Frames and callbacks therefore arrive
 * on that background thread, and each block releases the retriever when it is done.
 */
package com.aldenex.removal.elf.util

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.aldenex.removal.elf.App
import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

object VideoUtils {

    /**
     * Paths starting with http: or https: are opened as remote URLs with empty headers. Any other
     * path is parsed as a Uri against the application context.
     */
    private fun getVideoInfo(videoPath: String, block: (MediaMetadataRetriever) -> Unit) {
        thread {
            MediaMetadataRetriever().apply {
                if (videoPath.startsWith("http:") || videoPath.startsWith("https:")) {
                    setDataSource(videoPath, HashMap())
                } else {
                    setDataSource(App.getContext(), Uri.parse(videoPath))
                }
                block(this)
            }
        }
    }

    @JvmStatic
    fun getCoverData(videoPath: String, count: Int, callback: LoadCoverBack) {
        getVideoInfo(videoPath) {
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.apply {
                val duration = toLong()
                // Splits the duration into count+1 equal gaps, so 10000 ms with count 4 gives
                // frames at 2000, 4000, 6000 and 8000 ms. Without duration metadata no frames are
                // produced, but release and loadOver still run.
                val intervalTime = duration / (count + 1)
                for (i in 1..count) {
                    val realTime = i * intervalTime
                    if (realTime >= duration) {
                        break
                    }
                    // Duration is in milliseconds, frame times are in microseconds
                    it.getFrameAtTime(i * intervalTime * 1000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
                        ?.let { bitmap ->
                            callback.loadItemFrame(bitmap)
                        }
                }
            }
            it.release()
            callback.loadOver()
        }
    }

    @JvmStatic
    fun getCoverData(videoPath: String, intervalTime: Long, event: (bitmap: Bitmap) -> Unit) {
        getVideoInfo(videoPath) {
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.apply {
                val duration = toLong()
                // Steps by intervalTime until it reaches the duration, so a 3000 ms interval over
                // 10000 ms gives frames at 3000, 6000 and 9000 ms. Null frames are skipped.
                for (i in 1..Int.MAX_VALUE) {
                    if (i * intervalTime >= duration) {
                        break
                    }
                    it.getFrameAtTime(i * intervalTime * 1000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
                        ?.let { bitmap ->
                            event(bitmap)
                        }
                }
            }
            it.release()
        }
    }

    @JvmStatic
    fun selectAudioTrack(extractor: MediaExtractor): Int {
        // Returns the index of the first track whose MIME type starts with audio/, or -1 if there
        // is none.
        val numTracks: Int = extractor.trackCount
        for (i in 0 until numTracks) {
            val format: MediaFormat = extractor.getTrackFormat(i)
            val mime: String? = format.getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith("audio/")) {
                return i
            }
        }
        return -1
    }

    fun getCoverData(videoPath: String, block: (bitmap: Bitmap) -> Unit) {
        getVideoInfo(videoPath) {
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.apply {
                val duration = toLong()
                // Uses a fixed one-second step, so a 3500 ms video yields frames at 1, 2 and 3
                // seconds.
                for (i in 1..Int.MAX_VALUE) {
                    if (i * 1000L >= duration) {
                        break
                    }
                    it.getFrameAtTime(i * 1000L * 1000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)?.let { bitmap ->
                        block(bitmap)
                    }
                }
            }
            it.release()
        }
    }

    interface LoadCoverBack {
        fun loadItemFrame(bitmap: Bitmap)
        fun loadOver()
    }
}
