package com.aldenex.removal.elf.model

import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.util.FileUtils
import java.io.File

/**
 * One row of the file browser. flag: 0 folder, 1 archive, 2 other file, 9 image.
 */
class HomeFileModel {
    var fileName = ""
    var time = ""
    var icon = 0
    var flag = 0
    var count: String? = null
    lateinit var file: File
    var folderPath = ""

    /**
     * For files only: archives get flag 1 (the browser offers to unpack them), images flag 9
     * (shown as thumbnails), anything else flag 2 with its document icon.
     */
    fun setFlagAndIcon() {
        when (file.extension.lowercase()) {
            "zip", "rar", "7z", "tar", "gz", "gzip", "xz", "bz2", "bzip2" -> { flag = 1; icon = R.mipmap.ic_zip }
            "jpg", "jpeg", "png", "gif", "webp", "bmp" -> flag = 9
            else -> { flag = 2; icon = FileUtils.getFileIconByPath(file.path) }
        }
    }
}
