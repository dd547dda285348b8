/*
 * Maps the string resource R.string.channel to a fixed integer id through a private lookup table.
 */
package com.aldenex.removal.elf.model

import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R

object ChannelIdConfig {

    private val values = hashMapOf(
        "huawei" to  8,
        "vivo" to 9,
        "xiaomi" to 11,
        "oppo" to 12,
        "tecent" to 13,
        "wandoujia" to 14,
        "three" to 15,
        "baidu" to 16,
        "meizu" to 17
    )

    /**
     * Reads the resource through App.getContext() on each call; a name missing from the table
     * yields null.
     */
    @JvmStatic
    fun getValue():Int? = values[App.getContext().getString(R.string.channel)]


}
