package com.aldenex.removal.elf.model

/**
 * 一种转换目标：type 是显示的类型名（也作输出扩展名），cmd 是对应的 ffmpeg 参数。
 */
class TransformTypeModel(val type: String, val cmd: String?)
