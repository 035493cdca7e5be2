/*
 * Stand-in for androidx.media3's Transformer (media3 is not on Maven Central, and a transcoding
 * engine is not rebuilt here). It copies the source's tracks, read through MediaExtractor, into
 * the output without re-encoding: through the muxer factory it was given, or through a MediaMuxer
 * writing MP4. It honours the clipping, answers getProgress, supports cancel, and calls its
 * listeners on the main looper. Effects and the requested MIME types are carried, not applied.
 */
package androidx.media3.transformer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class Composition(val item: EditedMediaItem)

class ExportResult

class ProgressHolder {
  var progress = 0
}

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Effect>)

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects) {
  class Builder(private val mediaItem: MediaItem) {
    private var effects = Effects(emptyList(), emptyList())

    fun setEffects(value: Effects) = apply { effects = value }

    fun build() = EditedMediaItem(mediaItem, effects)
  }
}

class ExportException(message: String, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
  companion object {
    const val ERROR_CODE_UNSPECIFIED = 1000
    const val ERROR_CODE_DECODER_INIT_FAILED = 3001
    const val ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 3003
    const val ERROR_CODE_ENCODER_INIT_FAILED = 4001
    const val ERROR_CODE_ENCODING_FORMAT_UNSUPPORTED = 4003
  }
}

class Transformer private constructor(
  private val context: Context,
  private val listeners: List<Listener>,
  private val muxerFactory: Muxer.Factory?,
) {
  interface Listener {
    fun onCompleted(composition: Composition, exportResult: ExportResult) {}

    fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
  }

  class Builder(private val context: Context) {
    private val listeners = mutableListOf<Listener>()
    private var muxerFactory: Muxer.Factory? = null

    fun setVideoMimeType(mimeType: String) = this

    fun setAudioMimeType(mimeType: String) = this

    fun addListener(listener: Listener) = apply { listeners += listener }

    fun setMuxerFactory(factory: Muxer.Factory) = apply { muxerFactory = factory }

    fun build() = Transformer(context, listeners.toList(), muxerFactory)
  }

  /** Percent done while an export runs, -1 otherwise. */
  @Volatile private var progress = -1
  @Volatile private var cancelled = false
  private var worker: Thread? = null

  fun start(item: EditedMediaItem, path: String) {
    val composition = Composition(item)
    val main = Handler(Looper.getMainLooper())
    progress = 0
    worker = thread(name = "Transformer") {
      val result = runCatching { export(item.mediaItem, path) }
      // A cancelled export reports nothing, as the real one does.
      if (cancelled) return@thread
      progress = -1
      main.post {
        result.onSuccess { listeners.forEach { it.onCompleted(composition, ExportResult()) } }
        result.onFailure { error ->
          val exception = error as? ExportException
            ?: ExportException("Export failed", error, ExportException.ERROR_CODE_UNSPECIFIED)
          listeners.forEach { it.onError(composition, ExportResult(), exception) }
        }
      }
    }
  }

  fun getProgress(holder: ProgressHolder): Int {
    val value = progress
    if (value < 0) return PROGRESS_STATE_NOT_STARTED
    holder.progress = value
    return PROGRESS_STATE_AVAILABLE
  }

  /** Stops the copy and waits for it, so nothing is written to the output afterwards. */
  fun cancel() {
    cancelled = true
    worker?.join()
    progress = -1
  }

  private fun export(item: MediaItem, path: String) {
    val startUs = item.clippingConfiguration.startPositionUs
    val endUs = item.clippingConfiguration.endPositionUs.takeIf { it != Long.MIN_VALUE } ?: Long.MAX_VALUE
    val extractor = MediaExtractor()
    try {
      try {
        extractor.setDataSource(context, item.uri!!, null)
      } catch (error: Exception) {
        throw ExportException("Unsupported source", error, ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
      }
      val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
      val durationUs = formats.maxOfOrNull { if (it.containsKey(MediaFormat.KEY_DURATION)) it.getLong(MediaFormat.KEY_DURATION) else 0L } ?: 0L
      val spanUs = (minOf(endUs, durationUs) - startUs).coerceAtLeast(1)
      val muxer = muxerFactory?.create(path)
      val mp4 = if (muxer == null) MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) else null
      try {
        val tracks = formats.map { muxer?.addTrack(it.toFormat()) ?: mp4!!.addTrack(it) }
        mp4?.start()
        val buffer = ByteBuffer.allocateDirect(1 shl 22)
        // One pass per track: from the sync sample at or before the start up to the end, with
        // times shifted so that the start lands at 0.
        for (index in formats.indices) {
          extractor.selectTrack(index)
          extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
          while (!cancelled) {
            val size = extractor.readSampleData(buffer, 0)
            val timeUs = extractor.sampleTime
            if (size < 0 || timeUs >= endUs) break
            val outUs = (timeUs - startUs).coerceAtLeast(0)
            val flags = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC
            if (muxer != null) {
              muxer.writeSampleData(tracks[index], buffer, BufferInfo(outUs, size, flags))
            } else {
              mp4!!.writeSampleData(tracks[index], buffer, MediaCodec.BufferInfo().apply { set(0, size, outUs, flags) })
            }
            progress = ((index + outUs.toDouble() / spanUs) * 100 / formats.size).toInt().coerceIn(0, 99)
            extractor.advance()
          }
          extractor.unselectTrack(index)
        }
        muxer?.close()
        mp4?.stop()
      } finally {
        mp4?.release()
      }
    } finally {
      extractor.release()
    }
  }

  private fun MediaFormat.toFormat() = Format(
    getString(MediaFormat.KEY_MIME),
    getInteger(MediaFormat.KEY_WIDTH, 0),
    getInteger(MediaFormat.KEY_HEIGHT, 0),
    getInteger(MediaFormat.KEY_SAMPLE_RATE, 0),
    getInteger(MediaFormat.KEY_CHANNEL_COUNT, 0),
    generateSequence(0) { it + 1 }.map { "csd-$it" }.takeWhile { containsKey(it) }
      .map { key -> getByteBuffer(key)!!.duplicate().let { ByteArray(it.remaining()).apply { it.get(this) } } }
      .toList(),
  )

  companion object {
    const val PROGRESS_STATE_NOT_STARTED = 0
    const val PROGRESS_STATE_AVAILABLE = 2
  }
}
