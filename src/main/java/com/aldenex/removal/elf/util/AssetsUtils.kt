/*
 * Copies one bundled asset file to a path on disk and reports success as a Boolean.
 */
package com.aldenex.removal.elf.util

import android.content.Context
import java.io.FileOutputStream
import java.io.IOException

object AssetsUtils {

    /** 把 assets 中的 assetPath 复制到 destPath；读写失败返回 false（可能留下不完整的文件） */
    @JvmStatic
    fun copyFile(context: Context, assetPath: String, destPath: String): Boolean = try {
        // use closes both streams even when copying throws. FileOutputStream replaces any existing
        // file at destPath.
        context.assets.open(assetPath).use { input -> FileOutputStream(destPath).use { input.copyTo(it) } }
        true
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }
}
