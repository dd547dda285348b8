package com.aldenex.removal.elf.model

import org.litepal.crud.LitePalSupport

/**
 * 转换记录（LitePal 表）：ys 为 1 表示压缩，path 为输出文件，date 为时间，name 为文件名
 */
class ChangeModel : LitePalSupport() {
    var ys = 0
    var path: String? = null
    var date: String? = null
    var name: String? = null
}
