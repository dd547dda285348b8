package com.aldenex.removal.elf.model

/**
 * EventBus 事件：有新文件生成，列表需要刷新。没有字段。
 */
class UpdateDataEvent
