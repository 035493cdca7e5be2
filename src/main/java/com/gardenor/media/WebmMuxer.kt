/*
 * Adapts Android's MediaMuxer in WebM mode to the media3 Muxer interface so Transformer can write
 * WebM. The Factory creates one instance per output path and lists the codecs it accepts. addTrack
 * turns each media3 Format into a MediaFormat carrying its codec-specific data. The first
 * writeSampleData starts the muxer, because MediaMuxer takes tracks only before starting and
 * samples only after. close() stops and releases it once.
 */
package com.gardenor.media

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.SparseArray
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import androidx.media3.muxer.MuxerException
import com.google.common.collect.ImmutableList
import java.io.IOException
import java.nio.ByteBuffer

// Transformer için MediaMuxer tabanlı WebM yazıcı.
internal class WebmMuxer private constructor(private val muxer: MediaMuxer) : androidx.media3.muxer.Muxer {
  /**
   * Per-track time shifts, keyed by the track index that MediaMuxer returns.
   */
  private val offsets = android.util.SparseArray<Long>()
  private var started = false
  private var released = false

  override fun addTrack(format: Format): Int {
    val mime = format.sampleMimeType
      ?: throw MuxerException("Track without MIME type", IllegalStateException("Missing sample MIME type"))
    val mediaFormat = if (MimeTypes.isVideo(mime)) {
      MediaFormat.createVideoFormat(mime, format.width, format.height)
    } else {
      MediaFormat.createAudioFormat(mime, format.sampleRate, format.channelCount)
    }
    // The codec initialisation data goes in as csd buffers, which WebM tracks such as Opus need.
    MediaFormatUtil.setCsdBuffers(mediaFormat, format.initializationData)
    return try {
      muxer.addTrack(mediaFormat)
    } catch (error: RuntimeException) {
      throw MuxerException("Failed to add track with format=$format", error)
    }
  }

  override fun writeSampleData(trackId: Int, byteBuffer: ByteBuffer, bufferInfo: BufferInfo) {
    // İlk örnek negatif zaman damgalıysa iz bu kadar ileri kaydırılır.
    val timeUs = bufferInfo.presentationTimeUs
    if (!started) {
      // A first sample at -20000 µs gives an offset of 20000, so it is written at 0 and a later
      // 10000 µs sample at 30000.
      if (timeUs < 0) offsets.put(trackId, -timeUs)
      start()
    }
    // Tracks with no recorded offset are written unshifted, and any time still negative is clamped
    // to 0.
    val presentationTimeUs = timeUs + offsets.get(trackId, 0L)
    val info = MediaCodec.BufferInfo().apply {
      set(
        byteBuffer.position(),
        bufferInfo.size,
        presentationTimeUs.coerceAtLeast(0),
        if ((bufferInfo.flags and C.BUFFER_FLAG_KEY_FRAME) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
      )
    }
    try {
      muxer.writeSampleData(trackId, byteBuffer, info)
    } catch (error: RuntimeException) {
      throw MuxerException("Failed to write sample, presentationTimeUs=$presentationTimeUs", error)
    }
  }

  override fun addMetadataEntry(metadataEntry: Metadata.Entry) { /* meta veri yazılmıyor */ }

  override fun close() {
    if (released) return
    try {
      // A muxer that never received a sample is started first, since MediaMuxer can only be
      // stopped after start.
      if (!started) start()
      started = false
      muxer.stop()
    } catch (error: RuntimeException) {
      throw MuxerException("Failed to stop the muxer", error)
    } finally {
      // Release runs even when stop throws, and released turns any later close into a no-op.
      muxer.release()
      released = true
    }
  }

  private fun start() {
    try {
      muxer.start()
    } catch (error: RuntimeException) {
      throw MuxerException("Failed to start the muxer", error)
    }
    started = true
  }

  class Factory : Muxer.Factory {
    override fun create(path: String): Muxer = try {
      WebmMuxer(MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM))
    } catch (error: java.io.IOException) {
      throw MuxerException("Error creating muxer", error)
    }

    /**
     * Transformer picks encoders only from these lists, so WebM output gets VP8/VP9 video and
     * Opus/Vorbis audio, and any other track type gets nothing.
     */
    override fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> = when (trackType) {
      C.TRACK_TYPE_VIDEO -> ImmutableList.of(MimeTypes.VIDEO_VP8, MimeTypes.VIDEO_VP9)
      C.TRACK_TYPE_AUDIO -> ImmutableList.of(MimeTypes.AUDIO_OPUS, MimeTypes.AUDIO_VORBIS)
      else -> ImmutableList.of()
    }
  }
}
