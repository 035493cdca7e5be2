/*
 * The rules the audio jobs rest on: FLAC frames and STREAMINFO, the WAV header, the downmix and
 * the resampler.
 */
package com.gardenor.media

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.jflac.FLACDecoder
import org.jflac.FrameListener
import org.jflac.frame.Frame
import org.jflac.metadata.Metadata
import org.jflac.PCMProcessor
import org.jflac.metadata.StreamInfo
import org.jflac.util.ByteData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so every newFile call returns
   * an empty file.
   */
  @get:Rule val folder = TemporaryFolder()

  /** Collects what a sink receives. */
  private class Collect : PcmSink {
    // Stays 0 to 0 until start is called, so the adapter tests can check the rate and channel
    // count that reached this sink.
    var format = 0 to 0
    val samples = mutableListOf<Short>()

    override fun start(sampleRate: Int, channels: Int) {
      format = sampleRate to channels
    }

    override fun write(samples: ShortArray, offset: Int, count: Int) {
      // Keeps only the slice from offset to offset + count, so a sink that passes on the wrong
      // window of its buffer shows up as wrong samples.
      this.samples += samples.copyOfRange(offset, offset + count).toList()
    }

    override fun finish() {}

    override fun abort() {}
  }

  /**
   * Packs samples as 16-bit little-endian, the order the decoded PCM is compared in and the bytes
   * hashed for the MD5 check.
   */
  private fun bytes(samples: ShortArray) = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array()

  @Test
  fun flacSinkFramesDecodeBackWithMatchingStreamInfo() {
    // Seeded so the noise blocks, and with them the coding choices asserted below, are the same on
    // every run.
    val random = java.util.Random(5)
    val smooth = IntArray(22288) { (kotlin.math.sin(it / 50.0) * 8000).toInt() }
    val noise = IntArray(22288) { random.nextInt(600) - 300 }
    // Stereo blocks that each favour one coding: unrelated full-scale noise (independent,
    // verbatim), R = L + noise (left/side), L = R + noise (side/right), L and R around a smooth
    // mid (mid/side), silence (constant), then a 1808-frame last block.
    val stereo = ShortArray(2 * 22288) { i ->
      val f = i / 2
      val left = i % 2 == 0
      when (f / 4096) {
        0 -> random.nextInt(65536) - 32768
        1 -> smooth[f] + if (left) 0 else noise[f]
        2 -> smooth[f] + if (left) noise[f] else 0
        3 -> smooth[f] + if (left) noise[f] else -noise[f]
        4 -> 0
        else -> smooth[f]
      }.toShort()
    }
    val signals = listOf(
      2 to stereo,
      // Over 128 frames, so frame numbers take two UTF-8 bytes; the last block has 100 frames.
      1 to ShortArray(4096 * 130 + 100) { i -> (kotlin.math.sin(i / 20.0) * 20000).toInt().toShort() },
    )
    for ((channels, samples) in signals) {
      val file = folder.newFile()
      // Splitting the input at sample 5000 makes the sink join writes that do not line up with
      // 4096-frame blocks; for stereo the split falls inside the first block.
      FlacSink(file).run {
        start(44100, channels)
        write(samples, 0, 5000)
        write(samples, 5000, samples.size - 5000)
        finish()
      }
      val decoded = ByteArrayOutputStream()
      var info: StreamInfo? = null
      val decoder = FLACDecoder(file.inputStream())
      val modes = mutableSetOf<Int>()
      val kinds = mutableSetOf<String>()
      decoder.addFrameListener(object : FrameListener {
        override fun processMetadata(metadata: Metadata) {}

        override fun processFrame(frame: Frame) {
          modes += frame.header.channelAssignment
          kinds += frame.subframes.filterNotNull().map { it.javaClass.simpleName }
        }

        override fun processError(message: String) {}
      })
      decoder.addPCMProcessor(object : PCMProcessor {
        override fun processStreamInfo(streamInfo: StreamInfo) {
          info = streamInfo
        }

        override fun processPCM(pcm: ByteData) = decoded.write(pcm.data, 0, pcm.len)
      })
      decoder.decode()
      // Beyond having no bad frames, the decoded stream must equal the input byte for byte, which
      // checks that every block is coded losslessly.
      assertEquals(0, decoder.badFrames)
      assertArrayEquals(bytes(samples), decoded.toByteArray())
      // totalSamples counts frames, so the interleaved length is divided by the channel count:
      // 22288 for stereo and 532580 for mono.
      assertEquals(samples.size / channels.toLong(), info!!.totalSamples)
      assertEquals(channels, info!!.channels)
      assertEquals(4096, info!!.maxBlockSize)
      // jflac numbers the channel assignments 0 to 3 as independent, left/side, right/side and
      // mid/side; each must appear, and subframes may be of exactly the three kinds named.
      if (channels == 2) {
        assertEquals(setOf(0, 1, 2, 3), modes)
        assertEquals(setOf("ChannelConstant", "ChannelFixed", "ChannelVerbatim"), kinds)
      }
      // After the 4-byte fLaC marker and the 4-byte block header, STREAMINFO ends with the 16-byte
      // MD5 of the samples, so bytes 26 to 42 must match the input's digest.
      assertArrayEquals(MessageDigest.getInstance("MD5").digest(bytes(samples)), file.readBytes().copyOfRange(26, 42))
    }
  }

  @Test
  fun wavSinkPatchesSizesOnFinishOnly() {
    val finished = folder.newFile()
    WavSink(finished).run {
      start(22050, 2)
      // Writes three samples from offset 1, giving 6 data bytes: 44 header bytes plus 6 make 50,
      // and the RIFF size at offset 4 is 50 - 8 = 42.
      write(shortArrayOf(0, 0x1234, -1, 7), 1, 3)
      finish()
    }
    val wav = ByteBuffer.wrap(finished.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals(50, finished.length())
    assertEquals(42, wav.getInt(4))
    assertEquals(2, wav.getShort(22).toInt())
    assertEquals(22050, wav.getInt(24))
    // Byte rate is 22050 × 2 channels × 2 bytes = 88200; block align is 2 × 2 = 4.
    assertEquals(88200, wav.getInt(28))
    assertEquals(4, wav.getShort(32).toInt())
    assertEquals(6, wav.getInt(40))
    assertArrayEquals(byteArrayOf(0x34, 0x12, -1, -1, 7, 0), finished.readBytes().copyOfRange(44, 50))

    val aborted = folder.newFile()
    WavSink(aborted).run {
      start(8000, 1)
      write(shortArrayOf(1, 2), 0, 2)
      abort()
    }
    // Two samples were written, yet abort leaves the data size at offset 40 at 0.
    assertEquals(0, ByteBuffer.wrap(aborted.readBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
  }

  @Test
  fun pcmAdapterCapsChannelsAndResamplesToTheChosenRate() {
    val surround = Collect()
    // The rate chooser hands back the input rate, so only the channel cap acts here.
    PcmAdapter(2, { it }, surround).run {
      start(48000, 6)
      write(shortArrayOf(1000, 2000, 1000, 5, 0, 100), 0, 6)
    }
    assertEquals(48000 to 2, surround.format)
    // Taking just the first two channels would give 1000 and 2000, so these values show that the
    // other four channels are mixed into the two outputs.
    assertEquals(listOf<Short>(853, 1388), surround.samples)

    val three = Collect()
    PcmAdapter(2, { it }, three).run {
      start(8000, 3)
      write(shortArrayOf(9, 8, 7, 6, 5, 4), 0, 6)
    }
    // Three channels keep the first two of each frame: (9,8,7) and (6,5,4) become 9,8 and 6,5.
    assertEquals(listOf<Short>(9, 8, 6, 5), three.samples)

    val mono = Collect()
    // Choosing 4000 halves the 8000 Hz rate, so every other one of the ten samples remains; one
    // channel stays one under a cap of two.
    PcmAdapter(2, { 4000 }, mono).run {
      start(8000, 1)
      write(ShortArray(10) { (it * 100).toShort() }, 0, 10)
    }
    assertEquals(4000 to 1, mono.format)
    assertEquals(listOf<Short>(0, 200, 400, 600, 800), mono.samples)
  }

  @Test
  fun linearResamplerInterpolatesAcrossChunks() {
    val ramp = ShortArray(40) { (it * 100).toShort() }
    val whole = Collect()
    // 1000 to 2500 Hz is a step of 0.4 input frames per output frame.
    LinearResampler(1000, 2500, 2).process(ramp, 0, 40, whole)
    val split = Collect()
    LinearResampler(1000, 2500, 2).run {
      process(ramp, 0, 6, split)
      process(ramp, 6, 1, split)
      process(ramp, 6, 14, split)
      process(ramp, 20, 20, split)
    }
    // Feeding the ramp in pieces must give the same output as one call, so interpolation state has
    // to carry across calls.
    assertEquals(whole.samples, split.samples)
    // Stereo frames of a ramp rising 200 per frame, taken every 0.4 frames.
    assertEquals(listOf<Short>(0, 100, 80, 180, 160, 260), whole.samples.take(6))
    // At 2.5× the 20 input frames would give 50, but positions stop at 18.8, before the last input
    // frame at 19: 0, 0.4, … 18.8 is 48 frames, 96 samples.
    assertEquals(48 * 2, whole.samples.size)
  }
}
