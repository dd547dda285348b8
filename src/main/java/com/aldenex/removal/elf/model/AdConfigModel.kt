/*
 * Holds the backend config response as plain mutable fields, defaulting to 0, an empty string and
 * a null obj. toString prints every field for logging.
 */
package com.aldenex.removal.elf.model

/**
 * api/queryConfigByKey 的返回：obj 为后台配置（应用 id、各广告位 id、adMode、adDelay 等）
 */
class AdConfigModel {
    var code = 0
    var msg = ""
    var obj: Map<String, String>? = null
    var closeAd = 0
    var vacation = 0

    override fun toString(): String {
        return "AdConfigModel(code=$code, msg='$msg', closeAd=$closeAd, vacation=$vacation, obj=$obj)"
    }
}
