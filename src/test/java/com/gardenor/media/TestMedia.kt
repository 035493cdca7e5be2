/*
 * Test helpers: module calls through the example host, and inputs made on the stand-in device.
 */
package com.gardenor.media

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import gardenor.example.Host
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows

fun uri(file: File): String = Uri.fromFile(file).toString()

/**
 * Starts the call, lets the host run until it has settled, then returns its value; a failed call
 * rethrows its exception from await.
 */
fun Host.call(name: String, vararg arguments: Any?): Any? {
  val call = module.call(name, arguments.toList())
  await(listOf(call))
  return runBlocking { call.await() }
}

/**
 * Returns the code of the CodedException the call fails with, or fails the test if it succeeds or
 * throws anything else.
 */
fun Host.failure(name: String, vararg arguments: Any?): String =
  assertThrows(CodedException::class.java) { call(name, *arguments) }.code

/**
 * Pixels are row-major: index it is x = it % width, y = it / width.
 */
fun bitmap(width: Int, height: Int, pixel: (Int, Int) -> Int): Bitmap =
  Bitmap.createBitmap(IntArray(width * height) { pixel(it % width, it / width) }, width, height, Bitmap.Config.ARGB_8888)

fun pngBytes(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

fun png(file: File, bitmap: Bitmap): File = file.apply { writeBytes(pngBytes(bitmap)) }

/**
 * The buffer is exactly size bytes, so writing more throws BufferOverflowException and writing
 * less leaves trailing zeros.
 */
fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

/**
 * A 44-byte PCM header: the RIFF size is 36 + data, a 16-byte fmt chunk with format 1, a byte rate
 * of rate * channels * 2, a block align of channels * 2 and 16 bits, then the data size.
 */
fun wav(file: File, rate: Int, channels: Int, samples: ShortArray): File = file.apply {
  writeBytes(le(44 + samples.size * 2) {
    put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
    putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
    putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(samples.size * 2)
    samples.forEach { putShort(it) }
  })
}

/** A video in the stand-in container: frames of 8x6 PNG every 100 ms, AAC samples of 64 bytes from 40 ms. */
fun video(file: File, frames: Int, audioSamples: Int): File {
  val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
  val videoTrack = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 8, 6))
  // With no audio the index is -1, but the audio loop then runs zero times.
  val audioTrack = if (audioSamples > 0) muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)) else -1
  muxer.start()
  // Every sample is flagged as a key frame, so a seek can land on any of them.
  fun write(track: Int, data: ByteArray, timeUs: Long) =
    muxer.writeSampleData(track, ByteBuffer.wrap(data), MediaCodec.BufferInfo().apply { set(0, data.size, timeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME) })
  // Frame i is a solid colour that changes with i, so frames can be told apart after decoding.
  for (i in 0 until frames) write(videoTrack, pngBytes(bitmap(8, 6) { _, _ -> 0xFF000000.toInt() or i * 40 }), i * 100_000L)
  for (i in 0 until audioSamples) write(audioTrack, ByteArray(64) { i.toByte() }, 40_000L + i * 23_220L)
  muxer.stop()
  muxer.release()
  return file
}
