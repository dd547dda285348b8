/*
 * Holds stateless file helpers for folders, names, timestamps, deletion, PDF rendering and saving
 * images. saveImageToGallery builds each name with getRandomFileName and then calls
 * MediaUtils.refreshSystemMedia. pdfToBitmap sets up PDFBox resources on each call before loading,
 * so callers need no setup of their own.
 */
package com.aldenex.removal.elf.util

import android.content.Context
import android.graphics.Bitmap
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

object FileUtils {

    /**
     * 文件夹不存在时连同上级目录一起创建；返回文件夹此时是否存在。
     */
    @JvmStatic
    fun createFolder(path: String): Boolean = File(path).run { exists() || mkdirs() }

    /**
     * 毫秒时间戳加 4 位随机数，如 "202301021530451231234"，连续调用也不重名。
     */
    @JvmStatic
    fun getRandomFileName(): String =
        SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(Date()) + Random.nextInt(1000, 10000)

    /**
     * Gives the current local time to the second, e.g. "2023-01-02 15:30:45".
     */
    @JvmStatic
    fun getCurrentTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

    /** 带扩展名的文件名，/a/x.pdf 得 "x.pdf" */
    @JvmStatic
    fun getFileName(path: String): String = File(path).name

    /** 含点的扩展名，"a.mp3" 得 ".mp3"；没有扩展名得 "" */
    @JvmStatic
    fun getSuffix(name: String): String = name.lastIndexOf('.').let { if (it < 0) "" else name.substring(it) }

    /**
     * File.lastModified returns 0 for a missing file, so such a path formats as the epoch in the
     * device time zone.
     */
    @JvmStatic
    fun getModifiedTime(path: String): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(File(path).lastModified()))

    /** 按扩展名给文档图标：pdf、Word、Excel、PPT 各一，其余（如 txt）用通用文件图标 */
    @JvmStatic
    fun getFileIconByPath(path: String): Int = when (path.substringAfterLast('.').lowercase(Locale.CHINA)) {
        "pdf" -> R.mipmap.ic_file_pdf
        "doc", "docx" -> R.mipmap.ic_file_word
        "xls", "xlsx" -> R.mipmap.ic_file_excel
        "ppt", "pptx" -> R.mipmap.ic_file_ppt
        else -> R.mipmap.ic_file
    }

    /** SpeedActivity passes null when there is no intermediate file: nothing to delete then */
    @JvmStatic
    fun delFile(path: String?): Boolean = path != null && File(path).delete()

    /**
     * Same as delFile, but with a non-null path.
     */
    @JvmStatic
    fun deleteFile(path: String): Boolean = delFile(path)

    /** 删除文件夹及其中全部内容 */
    @JvmStatic
    fun deleteDirectory(path: String): Boolean = File(path).deleteRecursively()

    /**
     * Same as deleteDirectory.
     */
    @JvmStatic
    fun deleteFolder(path: String): Boolean = deleteDirectory(path)

    /**
     * PDF 每页渲染为一张 Bitmap（2 倍于 72 dpi），按页序返回。
     */
    @JvmStatic
    fun pdfToBitmap(file: File): MutableList<Bitmap> {
        // PDFBox needs its Android resources loaded before a document is opened.
        PDFBoxResourceLoader.init(App.getContext())
        // use closes the document once every page is rendered. The returned bitmaps do not depend
        // on it.
        return PDDocument.load(file).use { doc ->
            val renderer = PDFRenderer(doc)
            // Scale 2 doubles the 72 dpi size: an A4 page of 595x842 points gives 1190x1684 px.
            // All pages are held in memory at once.
            MutableList(doc.numberOfPages) { renderer.renderImage(it, 2f) }
        }
    }

    /**
     * 每张图以随机名存为 JPEG 到 App 的图片目录，并通知媒体库。
     */
    @JvmStatic
    fun saveImageToGallery(context: Context, bitmaps: List<Bitmap>) {
        // Each bitmap gets its own random name, so one call writes one file per bitmap.
        bitmaps.forEach { bitmap ->
            val path = App.getContext().imgPath + "/" + getRandomFileName() + ".jpg"
            // Quality 100 is the highest JPEG setting. use closes the stream after writing.
            FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            MediaUtils.refreshSystemMedia(context, path)
        }
    }
}
