/*
 * Streams a Bitmap into a baseline little-endian TIFF, one row at a time: one IFD right after the
 * header, its out-of-line values next, then uncompressed strips of about 64 KB. Samples are 8-bit
 * RGB, plus an unassociated alpha extra sample when the bitmap has alpha. Every offset follows
 * from the size alone, so the whole header is written before any pixel. The task is checked
 * before each strip.
 */
package com.gardenor.media

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

object TiffWriter {
  fun write(bitmap: Bitmap, output: File, task: ConvertTask) {
    val rows = BitmapRows(bitmap)
    val width = rows.width
    val height = rows.height
    val samples = if (bitmap.hasAlpha()) 4 else 3
    val rowBytes = width * samples
    val rowsPerStrip = (65536 / rowBytes).coerceIn(1, height)
    val strips = (height + rowsPerStrip - 1) / rowsPerStrip
    val entries = if (samples == 4) 13 else 12
    // Out-of-line values follow the IFD: bits per sample, one 72/1 rational for both resolutions,
    // then the strip offsets and byte counts when there is more than one strip.
    val bitsAt = 8 + 2 + entries * 12 + 4
    val resolutionAt = bitsAt + samples * 2
    val offsetsAt = resolutionAt + 8
    val countsAt = offsetsAt + if (strips > 1) strips * 4 else 0
    val pixelsAt = countsAt + if (strips > 1) strips * 4 else 0
    fun stripBytes(strip: Int) = minOf(rowsPerStrip, height - strip * rowsPerStrip) * rowBytes

    BufferedOutputStream(FileOutputStream(output), 64 * 1024).use { out ->
      out.write('I'.code)
      out.write('I'.code)
      out.writeLe16(42)
      out.writeLe32(8)
      out.writeLe16(entries)
      out.entry(256, 4, 1, width) // ImageWidth
      out.entry(257, 4, 1, height) // ImageLength
      out.entry(258, 3, samples, bitsAt) // BitsPerSample
      out.entry(259, 3, 1, 1) // Compression: none
      out.entry(262, 3, 1, 2) // PhotometricInterpretation: RGB
      out.entry(273, 4, strips, if (strips > 1) offsetsAt else pixelsAt) // StripOffsets
      out.entry(277, 3, 1, samples) // SamplesPerPixel
      out.entry(278, 4, 1, rowsPerStrip) // RowsPerStrip
      out.entry(279, 4, strips, if (strips > 1) countsAt else stripBytes(0)) // StripByteCounts
      out.entry(282, 5, 1, resolutionAt) // XResolution
      out.entry(283, 5, 1, resolutionAt) // YResolution
      out.entry(296, 3, 1, 2) // ResolutionUnit: inch
      if (samples == 4) out.entry(338, 3, 1, 2) // ExtraSamples: unassociated alpha
      out.writeLe32(0) // no further IFD
      repeat(samples) { out.writeLe16(8) }
      out.writeLe32(72)
      out.writeLe32(1)
      if (strips > 1) {
        var offset = pixelsAt
        for (strip in 0 until strips) {
          out.writeLe32(offset)
          offset += stripBytes(strip)
        }
        for (strip in 0 until strips) out.writeLe32(stripBytes(strip))
      }

      val row = IntArray(width)
      val bytes = ByteArray(rowBytes)
      for (y in 0 until height) {
        if (y % rowsPerStrip == 0) task.check()
        rows.readRow(y, row)
        var k = 0
        for (p in row) {
          bytes[k++] = (p shr 16).toByte()
          bytes[k++] = (p shr 8).toByte()
          bytes[k++] = p.toByte()
          if (samples == 4) bytes[k++] = (p ushr 24).toByte()
        }
        out.write(bytes)
      }
    }
  }

  /** One 12-byte IFD entry; a SHORT value sits in the first two bytes of its field. */
  private fun OutputStream.entry(tag: Int, type: Int, count: Int, value: Int) {
    writeLe16(tag)
    writeLe16(type)
    writeLe32(count)
    if (type == 3 && count == 1) {
      writeLe16(value)
      writeLe16(0)
    } else {
      writeLe32(value)
    }
  }
}
