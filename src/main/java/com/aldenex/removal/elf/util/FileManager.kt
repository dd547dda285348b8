package com.aldenex.removal.elf.util

import android.content.Context
import android.os.Environment
import android.text.format.Formatter
import com.aldenex.removal.elf.model.FileBean

/**
 * 本地文档：按类型扫描外部存储。类型：0 PDF，3 Word，4 Excel，5 PPT，6 全部，7 TXT
 */
class FileManager private constructor(private val context: Context) {

    private val types = mapOf(
        0 to listOf("pdf"), 3 to listOf("doc", "docx"), 4 to listOf("xls", "xlsx"),
        5 to listOf("ppt", "pptx"), 7 to listOf("txt")
    )

    /** Documents of one type (0, 3, 4, 5 or 7). */
    fun getFilesByType(type: Int): List<FileBean> = scan(types.getValue(type))

    /** Like getFilesByType, plus 6 for every document type at once. */
    fun getFilesByTypejt(type: Int): List<FileBean> =
        if (type == 6) scan(types.values.flatten()) else getFilesByType(type)

    private fun scan(extensions: List<String>): ArrayList<FileBean> =
        Environment.getExternalStorageDirectory().walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in extensions }
            .mapTo(ArrayList()) { FileBean(it.path, Formatter.formatFileSize(context, it.length())) }

    companion object {
        /** Holds no state but the context, so each call may build its own. */
        fun getInstance(context: Context) = FileManager(context)
    }
}
