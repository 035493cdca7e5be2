/*
 * Reads a video's duration in microseconds and its frame size through MediaMetadataRetriever.
 * A value the platform does not report comes back as 0; a source it cannot read fails with
 * ERR_VIDEO_DECODE.
 */
package com.gardenor.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import expo.modules.kotlin.exception.CodedException

internal object VideoProbe {
  class Info(val durationUs: Long, val width: Int, val height: Int)

  fun read(context: Context, source: Uri): Info {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(context, source)
      fun number(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
      return Info(
        number(MediaMetadataRetriever.METADATA_KEY_DURATION) * 1000,
        number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
        number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
      )
    } catch (error: RuntimeException) {
      throw CodedException("ERR_VIDEO_DECODE", "Video okunamadı veya biçimi desteklenmiyor.", error)
    } finally {
      retriever.release()
    }
  }
}
