/*
 * Formats durations, removes media-store records and loads media lists. updateTime3 turns
 * milliseconds into "HH:mm:ss" and calcTime3 subtracts two such strings through seconds().
 * loadMedia queries one media table on a new thread and posts the finished list back to the main
 * thread. refreshSystemMedia and the delete helpers only talk to the media store.
 */
package com.aldenex.removal.elf.util

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import com.aldenex.removal.elf.model.MediaModel
import java.util.Locale
import kotlin.concurrent.thread

object MediaUtils {

    /**
     * loadMedia always passes a non-null list, empty when nothing was found. It calls back on the
     * main thread.
     */
    interface LoadMediaCallback {
        fun callback(list: ArrayList<MediaModel>?)
    }

    /** 毫秒转 "HH:mm:ss"，如 3725000 得 "01:02:05" */
    @JvmStatic
    fun updateTime3(time: Long): String =
        String.format(Locale.CHINA, "%02d:%02d:%02d", time / 3600000, time / 60000 % 60, time / 1000 % 60)

    /**
     * Widens to Long so the same formula applies.
     */
    @JvmStatic
    fun updateTime3(time: Int): String = updateTime3(time.toLong())

    /** 两个 "HH:mm:ss" 之差（end - start），仍为 "HH:mm:ss"；相等得 "00:00:00" */
    @JvmStatic
    fun calcTime3(start: String, end: String): String = updateTime3((seconds(end) - seconds(start)) * 1000)

    /**
     * "01:02:05" folds as ((1)*60+2)*60+5 = 3725. Shorter strings such as "02:05" also work.
     */
    private fun seconds(time: String) = time.split(":").fold(0L) { acc, s -> acc * 60 + s.trim().toLong() }

    /** 通知媒体库扫描新写出的文件 */
    @JvmStatic
    fun refreshSystemMedia(context: Context, path: String) {
        // Passing null for MIME types and callback lets the system infer the type. The scan runs
        // asynchronously.
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }

    /**
     * Picks the audio table; the other two helpers pick video and images. Each returns the number
     * of rows removed.
     */
    @JvmStatic
    fun deleteAudio(context: Context, path: String) = delete(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path)

    @JvmStatic
    fun deleteVideo(context: Context, path: String) = delete(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path)

    @JvmStatic
    fun deletePicture(context: Context, path: String) = delete(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path)

    /** 只删媒体库中该路径的记录，文件本身由调用方删除 */
    private fun delete(context: Context, uri: Uri, path: String) =
        context.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(path))

    /**
     * Shortcut for loadMedia with the audio flag.
     */
    @JvmStatic
    fun loadAudios(context: Context, callback: LoadMediaCallback) = loadMedia(context, MediaModel.FLAG_AUDIO, callback)

    /**
     * 在子线程查询媒体库中 flag 类（0 图片 / 1 音频 / 2 视频）的全部文件，新修改的在前；
     * 结果在主线程交给 callback。size 为可读文本，duration 为 "HH:mm:ss"（图片为空）。
     */
    @JvmStatic
    fun loadMedia(context: Context, flag: Int, callback: LoadMediaCallback) {
        // Bound to the main looper, so posts run on the UI thread whatever thread calls loadMedia.
        val handler = Handler(Looper.getMainLooper())
        // The query runs off the main thread so large libraries do not block the UI.
        thread {
            // Any flag other than image or audio reads the video table.
            val uri = when (flag) {
                MediaModel.FLAG_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                MediaModel.FLAG_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }
            // Columns are read below by position, 0 to 5, in this order.
            val columns = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT)
            val list = ArrayList<MediaModel>()
            // Newest modification first. A null cursor leaves the list empty, and it is still
            // delivered.
            context.contentResolver.query(uri, columns, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")?.use {
                while (it.moveToNext()) {
                    // Size becomes readable text such as "3.5 MB". Duration in ms becomes
                    // "HH:mm:ss", so 3725000 gives "01:02:05".
                    list.add(MediaModel(it.getString(0), it.getString(1), Formatter.formatFileSize(context, it.getLong(2)),
                        if (flag == MediaModel.FLAG_IMAGE) "" else updateTime3(it.getLong(3)), it.getInt(4), it.getInt(5), flag))
                }
            }
            // Posting lets the callback touch views safely.
            handler.post { callback.callback(list) }
        }
    }
}
