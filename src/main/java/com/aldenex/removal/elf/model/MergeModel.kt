/*
 * Pairs a MediaModel with its own MediaPlayer, a prepared flag, start and end times and a volume.
 */
package com.aldenex.removal.elf.model

import android.media.MediaPlayer

class MergeModel(
    val mediaModel: MediaModel
) {
    var mediaPlayer:MediaPlayer? = null
    var isPrepared = false
    var startTime = 0
    var endTime = 0
    var volume = 1f
}
