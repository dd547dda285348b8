package com.aldenex.removal.elf.model

import java.io.Serializable

/**
 * 经 Intent 传递的音乐（BaseFunctionActivity 的 "model" 参数）；调用方不读取其中的字段。
 */
class AudioModel : Serializable
