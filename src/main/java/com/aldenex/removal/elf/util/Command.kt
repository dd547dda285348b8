package com.aldenex.removal.elf.util

/**
 * 7z 命令行
 */
object Command {
    /**
     * src holds one or more paths already joined by "' '", so wrapping it in single quotes quotes
     * every path. type is one of ZIP/TAR/7Z/XZ/BZIP2/GZIP, which are also 7z's -t names.
     */
    fun getCompressCmd(src: String, out: String, type: String, password: String? = null): String =
        "7z a -t${type.lowercase()} ${password?.let { "-p'$it' " } ?: ""}'$out' '$src'"

    /** Unpacks src into the folder out (made when missing); -y answers 7z's overwrite questions. */
    fun getExtractCmd(src: String, out: String): String = "7z x -y -o'$out' '$src'"
}
