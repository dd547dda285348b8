/*
 * Adds a CoroutineScope extension that runs the given suspend block on Dispatchers.IO and returns
 * the launched Job.
 */
package com.aldenex.removal.elf.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 在 IO 线程中启动协程执行 block
 * **/
fun CoroutineScope.launchIO(block: suspend () -> Unit) = launch(Dispatchers.IO) {
    block()
}
