/*
 * Stand-in for androidx.media3 common types (media3 is not on Maven Central): only the members
 * that the project's Transformer and muxer code use.
 */
package androidx.media3.common

import android.net.Uri

object C {
  const val TRACK_TYPE_AUDIO = 1
  const val TRACK_TYPE_VIDEO = 2
  const val BUFFER_FLAG_KEY_FRAME = 1
}

object MimeTypes {
  const val VIDEO_H264 = "video/avc"
  const val VIDEO_VP8 = "video/x-vnd.on2.vp8"
  const val VIDEO_VP9 = "video/x-vnd.on2.vp9"
  const val AUDIO_AAC = "audio/mp4a-latm"
  const val AUDIO_OPUS = "audio/opus"
  const val AUDIO_VORBIS = "audio/vorbis"

  fun isVideo(mimeType: String?) = mimeType?.startsWith("video/") == true
}

/** A track's format as a muxer sees it. */
class Format(
  val sampleMimeType: String?,
  val width: Int,
  val height: Int,
  val sampleRate: Int,
  val channelCount: Int,
  val initializationData: List<ByteArray>,
)

class Metadata {
  interface Entry
}

interface Effect

class MediaItem private constructor(val uri: Uri?, val clippingConfiguration: ClippingConfiguration) {
  /** endPositionUs is Long.MIN_VALUE for the end of the source. */
  class ClippingConfiguration private constructor(val startPositionUs: Long, val endPositionUs: Long) {
    class Builder {
      private var start = 0L
      private var end = Long.MIN_VALUE

      fun setStartPositionUs(value: Long) = apply { start = value }

      fun setEndPositionUs(value: Long) = apply { end = value }

      fun build() = ClippingConfiguration(start, end)
    }
  }

  class Builder {
    private var uri: Uri? = null
    private var clipping = ClippingConfiguration.Builder().build()

    fun setUri(value: Uri) = apply { uri = value }

    fun setClippingConfiguration(value: ClippingConfiguration) = apply { clipping = value }

    fun build() = MediaItem(uri, clipping)
  }
}
