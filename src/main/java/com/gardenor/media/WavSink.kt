/*
 * Writes 16-bit PCM samples to a WAV file. start() writes a 44-byte header with both size fields
 * set to zero. write() appends samples as little-endian bytes and keeps count of data bytes.
 * finish() closes the stream and patches the two size fields in place, while abort() only closes
 * it and leaves the header sizes at zero.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.CodedException
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

// 44 baytlık PCM WAV başlığı yazılır; boyut alanları finish() içinde doldurulur.
internal class WavSink(private val output: File) : PcmSink {
  private var stream: BufferedOutputStream? = null
  private var dataBytes = 0L

  override fun start(sampleRate: Int, channels: Int) {
    // For 44100 Hz stereo the byte rate is 44100*2*2 = 176400 and the block align is 4.
    stream = BufferedOutputStream(FileOutputStream(output), 64 * 1024).also {
      it.write("RIFF".toByteArray(Charsets.US_ASCII))
      it.writeLe32(0)
      it.write("WAVEfmt ".toByteArray(Charsets.US_ASCII))
      it.writeLe32(16)
      it.writeLe16(1)
      it.writeLe16(channels)
      it.writeLe32(sampleRate)
      it.writeLe32(sampleRate * channels * 2)
      it.writeLe16(channels * 2)
      it.writeLe16(16)
      it.write("data".toByteArray(Charsets.US_ASCII))
      it.writeLe32(0)
    }
  }

  override fun write(samples: ShortArray, offset: Int, count: Int) {
    // start() must be called first, or this throws.
    val out = stream!!
    val bytes = ByteArray(count * 2)
    for (i in 0 until count) {
      val s = samples[offset + i].toInt()
      // Low byte first, so 0x1234 becomes 0x34, 0x12 and -1 becomes 0xFF, 0xFF.
      bytes[i * 2] = s.toByte()
      bytes[i * 2 + 1] = (s shr 8).toByte()
    }
    dataBytes += bytes.size
    // RIFF boyut alanı 32 bit; başlık payı bırakılarak sınırlandırılır.
    if (dataBytes > 4294967231L) {
      throw CodedException("ERR_OUTPUT_TOO_LARGE", "WAV dosyası 4 GB sınırını aşıyor. Kırpın veya başka bir biçim seçin.", null)
    }
    out.write(bytes)
  }

  override fun finish() {
    stream?.flush()
    stream?.close()
    stream = null
    // The file is reopened only after close, so the buffered data is already on disk before it is
    // patched.
    RandomAccessFile(output, "rw").use { raf ->
      raf.seek(4)
      // The RIFF size counts everything after its own 8 bytes, which is the data plus the 36
      // remaining header bytes.
      raf.write(le((dataBytes + 36).toInt()))
      raf.seek(40)
      // Offset 40 is the data chunk size that follows the "data" tag.
      raf.write(le(dataBytes.toInt()))
    }
  }

  override fun abort() {
    runCatching { stream?.close() }
    stream = null
  }

  private fun le(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
}
