/*
 * Decodes an image file, scales it either to a fixed size or by a factor, and writes it through
 * the shared save helper.
 */
package com.aldenex.removal.elf.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream

object ImageUtils {

    /** 缩放到 width x height 像素，以 format（质量 90）写到 outPath */
    @JvmStatic
    fun compress(path: String, width: Float, height: Float, format: Bitmap.CompressFormat, outPath: String) =
        save(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width.toInt(), height.toInt(), true), format, 90, outPath)

    /** 宽高都乘以 scale，以 format 和质量 quality（0-100）写到 outPath */
    @JvmStatic
    fun compress(path: String, scale: Float, format: Bitmap.CompressFormat, quality: Int, outPath: String) {
        // Decodes the whole image at full size before scaling.
        val src = BitmapFactory.decodeFile(path)
        // toInt truncates, so 4000x3000 at scale 0.25 gives 1000x750, and 333 px at 0.5 gives 166.
        save(Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true), format, quality, outPath)
    }

    /**
     * Lossless formats such as PNG ignore quality.
     */
    private fun save(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, outPath: String) {
        FileOutputStream(outPath).use { bitmap.compress(format, quality, it) }
    }

    /** 当前毫秒数，用于不重名的文件名 */
    @JvmStatic
    fun getTimeStamp(): String = System.currentTimeMillis().toString()

    /**
     * Kept here so image code can reach the media scan without importing MediaUtils.
     */
    @JvmStatic
    fun refreshSystemMedia(context: Context, path: String) = MediaUtils.refreshSystemMedia(context, path)
}
