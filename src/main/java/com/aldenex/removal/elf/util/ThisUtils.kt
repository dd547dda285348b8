/*
 * Shared paths and helpers for browsing, compressing and converting audio. Both path properties
 * re-read their source on each access. getTransformType builds a fresh mutable list of eight audio
 * targets on every call. Two string helpers strip an extension and format a duration.
 */
package com.aldenex.removal.elf.util

import android.os.Environment
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.model.TransformTypeModel
import java.util.Locale

/**
 * getFileNameNoEx leaves "/a.b/c" unchanged because its only dot comes before the last slash.
 * updateTime does not wrap minutes, so 3725000 ms gives "62:05".
 */
object ThisUtils {

    /** 文件浏览的起点：外部存储根目录 */
    val absolutePath: String
        get() = Environment.getExternalStorageDirectory().absolutePath

    /** 压缩文件的默认保存文件夹（App 的文档目录） */
    val savepath: String
        get() = App.getContext().documentsPath

    /**
     * 音频转换的目标类型；cmd 是放在 "-t 时长" 之后、输出路径之前的 ffmpeg 参数（按空格拆分），
     * 丢弃封面画面（-vn）并用与该类型相符的编码器。
     */
    @JvmStatic
    fun getTransformType(): MutableList<TransformTypeModel> = mutableListOf(
        TransformTypeModel("MP3", "-vn -acodec libmp3lame"),
        TransformTypeModel("WAV", "-vn -acodec pcm_s16le"),
        TransformTypeModel("AAC", "-vn -acodec aac"),
        TransformTypeModel("M4A", "-vn -acodec aac"),
        TransformTypeModel("FLAC", "-vn -acodec flac"),
        TransformTypeModel("OGG", "-vn -acodec libvorbis"),
        TransformTypeModel("WMA", "-vn -acodec wmav2"),
        TransformTypeModel("OPUS", "-vn -acodec libopus")
    )

    /** 去掉扩展名的完整路径，/a/x.txt 得 "/a/x"；没有扩展名的原样返回 */
    @JvmStatic
    fun getFileNameNoEx(path: String): String =
        path.lastIndexOf('.').let { if (it > path.lastIndexOf('/')) path.substring(0, it) else path }

    /** 毫秒转 "mm:ss"，如 65000 得 "01:05" */
    @JvmStatic
    fun updateTime(time: Int): String = String.format(Locale.CHINA, "%02d:%02d", time / 60000, time / 1000 % 60)
}
