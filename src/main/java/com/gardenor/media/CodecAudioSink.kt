/*
 * Encodes interleaved 16-bit PCM through a MediaCodec encoder and muxes the result into a file.
 * Callers use start first, then write any number of times, then finish, or abort to free
 * resources. If start fails, it releases whatever it created. Presentation times come from a
 * running frame count divided by the sample rate. The muxer track is added and started only when
 * the encoder reports its output format, and samples are written only after that.
 */
package com.gardenor.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer

import expo.modules.kotlin.exception.CodedException

import java.io.File
import java.nio.ByteOrder

import kotlin.math.min

/**
 * PCM örneklerini MediaCodec ses kodlayıcısı ve MediaMuxer ile dosyaya yazar.
 * Yalnızca ses olduğundan zamanlama yazılan çerçeve sayısından türer.
 * Kodlayıcı kullanılamıyorsa [CodedException] fırlatır.
 *
 * @property mime     çıktı MIME türü (örn. "audio/mp4a-latm")
 * @property container MediaMuxer kapsayıcısı
 * @property bitrateKbps hedef bit hızı (kbps)
 * @property task     iptal denetimi yapılan görev
 */
class CodecAudioSink(
  private val mime: String,
  private val container: Int,
  private val bitrateKbps: Int,
  private val output: File,
  private val task: ConvertTask
) : PcmSink {
  private var codec: MediaCodec? = null
  private var muxer: MediaMuxer? = null
  /**
   * Muxer track index, which stays -1 until the encoder's output format arrives.
   */
  private var track = -1
  private var muxerStarted = false
  private var channels = 0
  /**
   * Frames queued so far (samples per channel); every presentation timestamp is derived from this
   * count.
   */
  private var frames = 0L
  private var rate = 0
  private val info = MediaCodec.BufferInfo()

  override fun start(sampleRate: Int, channels: Int) {
    rate = sampleRate
    this.channels = channels
    val format =
      MediaFormat.createAudioFormat(mime, sampleRate, channels).apply {
        setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000)
        if (mime == MediaFormat.MIMETYPE_AUDIO_AAC) {
          setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        }
      }
    try {
      // Stored at once, so abort releases an encoder that configure or start refuses.
      val created = MediaCodec.createEncoderByType(mime).also { codec = it }
      created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      created.start()
      muxer = MediaMuxer(output.path, container)
    } catch (error: Exception) {
      abort()
      throw CodedException(
        "ERR_AUDIO_ENCODER",
        "Bu cihazda bu ses kodlayıcı kullanılamıyor.",
        error
      )
    }
  }

  override fun write(samples: ShortArray, offset: Int, count: Int) {
    val encoder = codec!!
    var consumed = 0
    while (consumed < count) {
      task.check()
      // Waits up to 10 ms for an input slot; if none is free, it drains output so the encoder can
      // release input buffers.
      val slot = encoder.dequeueInputBuffer(10_000L)
      if (slot < 0) {
        drain(endOfStream = false)
        continue
      }
      val buffer = encoder.getInputBuffer(slot)!!
      buffer.clear()
      // Tamponun kaldırabildiği sayıda örnek yaz; çerçeve-hizalı kal.
      val room = buffer.capacity() / 2
      var n = min(count - consumed, room)
      n -= n % channels
      if (n <= 0) n = min(count - consumed, channels)
      buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(samples, offset + consumed, n)
      // Timestamps are in microseconds from the frames already queued; for example, 44100 frames
      // at 44100 Hz gives 1000000.
      val pts = frames * 1_000_000L / rate
      encoder.queueInputBuffer(slot, 0, n * 2, pts, 0)
      frames += (n / channels).toLong()
      consumed += n
      drain(endOfStream = false)
    }
  }

  private fun drain(endOfStream: Boolean) {
    val encoder = codec!!
    var spins = 0
    while (true) {
      // This call does not block while writing. At end of stream it waits up to 10 ms per try and
      // gives up after 3000 empty tries, which is about 30 seconds.
      val slot = encoder.dequeueOutputBuffer(info, if (endOfStream) 10_000L else 0L)
      when {
        slot == MediaCodec.INFO_TRY_AGAIN_LATER -> {
          if (!endOfStream) return
          if (++spins > 3000) {
            throw CodedException("ERR_AUDIO_ENCODER", "Ses kodlayıcı yanıt vermedi.", null)
          }
        }
        slot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          track = muxer!!.addTrack(encoder.outputFormat)
          muxer!!.start()
          muxerStarted = true
        }
        slot >= 0 -> {
          val data = encoder.getOutputBuffer(slot)!!
          // Config buffers are skipped because addTrack already received the output format; output
          // that arrives before the muxer starts is dropped.
          val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
          if (info.size > 0 && !isConfig && muxerStarted) {
            data.position(info.offset)
            data.limit(info.offset + info.size)
            muxer!!.writeSampleData(track, data, info)
          }
          encoder.releaseOutputBuffer(slot, false)
          // Stops once the end-of-stream buffer has been seen.
          if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
        }
      }
      task.check()
    }
  }

  override fun finish() {
    val encoder = codec!!
    while (true) {
      // Keeps draining until an input slot frees up to carry the empty end-of-stream buffer.
      val slot = encoder.dequeueInputBuffer(10_000L)
      if (slot >= 0) {
        encoder.queueInputBuffer(slot, 0, 0, frames * 1_000_000L / rate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        break
      }
      drain(endOfStream = false)
    }
    drain(endOfStream = true)
    // Without a format change there is no track, so nothing was written to the file.
    if (!muxerStarted) {
      throw CodedException("ERR_AUDIO_ENCODER", "Ses kodlanamadı; çıktı boş.", null)
    }
    muxer!!.stop()
    release()
  }

  override fun abort() = release()

  /**
   * Each call is wrapped so a failing step still lets the rest run; nulling the fields lets this
   * run again without effect.
   */
  private fun release() {
    runCatching { codec?.stop() }
    runCatching { codec?.release() }
    runCatching { muxer?.release() }
    codec = null
    muxer = null
  }
}
