/*
 * Decodes a strip-based TIFF held in a ByteBuffer into an ARGB_8888 Bitmap. The single public
 * entry point builds a Parser, and the Parser's init sets the buffer's byte order before anything
 * else is read. decode first indexes every entry of the first IFD into the tags map, and every
 * later value() lookup reads through that map. It then validates the image shape, expands each
 * strip with the matching decompressor, and converts and writes the strip one row at a time. Every
 * rejected layout raises ERR_TIFF_UNSUPPORTED, and every structural inconsistency raises
 * ERR_IMAGE_DECODE.
 */
package com.gardenor.media

import android.graphics.Bitmap
import expo.modules.kotlin.exception.CodedException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DataFormatException
import java.util.zip.Inflater

// Strip tabanlı TIFF çözücü; çıktı ARGB_8888 Bitmap'tir.
internal object TiffDecoder {

  // Desteklenmeyen TIFF çeşitleri için ayrı hata kodu.
  private fun unsupported(): Nothing = throw CodedException(
    "ERR_TIFF_UNSUPPORTED",
    "Bu TIFF türü desteklenmiyor. Sıkıştırmasız, LZW, PackBits veya Deflate TIFF kullanın.",
    null,
  )

  /**
   * A fresh Parser is built for every call, because the tags map and the buffer's byte order
   * belong to a single decode.
   */
  fun decode(data: ByteBuffer): Bitmap = Parser(data).decode()

  /**
   * The parser changes data's byte order, so the caller's buffer is left in the file's own
   * endianness after a decode.
   */
  private class Parser(private val data: ByteBuffer) {
    // Maps each tag number to its entry in the first IFD; a duplicated tag keeps the last entry
    // read.
    private val tags = HashMap<Int, Entry>()

    // position is the absolute offset of the entry's 4-byte value field, which holds either the
    // value itself or an offset to it.
    private class Entry(val type: Int, val count: Int, val position: Int)

    init {
      if (data.limit() < 8) throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası okunamadı.", null)
      // İlk bayt bayt düzenini anlatır; geri kalan her okuma bununla yapılır.
      data.order(
        if (data.get(0).toInt() == 0x4D) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN,
      )
    }

    // Returns element index of a tag as an unsigned Long, or fallback when the tag is absent or
    // index is past its count.
    private fun value(tag: Int, index: Int = 0, fallback: Long = -1L): Long {
      val entry = tags[tag] ?: return fallback
      if (index >= entry.count) return fallback
      val size = typeSize(entry.type)
      // Values that fit in 4 bytes sit inline; for example a SHORT with count 2 is read at
      // position, while count 3 follows the stored offset.
      val base = if (entry.count * size <= 4) entry.position
      else (data.getInt(entry.position).toLong() and 0xFFFFFFFFL).toInt()
      val at = base + index * size
      // Guards against offsets that point outside the buffer, so a malformed entry fails with a
      // coded error instead of an index exception.
      if (at < 0 || at + size > data.limit()) {
        throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası bozuk.", null)
      }
      // Type 3 is read as an unsigned 16-bit value and type 4 as an unsigned 32-bit value; every
      // other type falls back to reading one unsigned byte.
      return when (entry.type) {
        3 -> data.getShort(at).toLong() and 0xFFFF
        4 -> data.getInt(at).toLong() and 0xFFFFFFFFL
        else -> data.get(at).toLong() and 0xFF
      }
    }

    fun decode(): Bitmap {
      val version = data.getShort(2).toInt()
      if (version == 43) unsupported() // BigTIFF.
      val firstIfd = (data.getInt(4).toLong() and 0xFFFFFFFFL)
      // The header itself occupies bytes 0 to 7, so an IFD offset below 8 cannot be valid; the
      // first IFD also needs 2 bytes for its entry count.
      if (firstIfd < 8 || firstIfd + 2 > data.limit()) {
        throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası bozuk.", null)
      }
      val tagBase = firstIfd.toInt()
      val count = data.getShort(tagBase).toInt() and 0xFFFF
      for (i in 0 until count) {
        // Each IFD entry is 12 bytes: tag, type, count and a 4-byte value or offset.
        val at = tagBase + 2 + i * 12
        // A truncated IFD keeps the entries read so far instead of failing.
        if (at + 12 > data.limit()) break
        tags[data.getShort(at).toInt() and 0xFFFF] = Entry(
          type = data.getShort(at + 2).toInt() and 0xFFFF,
          count = data.getInt(at + 4),
          position = at + 8,
        )
      }

      val width = value(256).toInt()
      val height = value(257).toInt()
      if (width <= 0 || height <= 0) throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası okunamadı.", null)
      if (ImageLimits.exceeds(width, height)) throw ImageLimits.tooLarge()
      // Döşeme tabanlı dosyalar yığın ofseti yerine döşeme etiketi taşır.
      if (tags.containsKey(322) || tags.containsKey(324)) unsupported()

      val compression = value(259, fallback = 1).toInt()
      val photometric = value(262, fallback = 1).toInt()
      val samples = value(277, fallback = 1).toInt()
      val bits = value(258, fallback = 1).toInt()
      val planar = value(284, fallback = 1).toInt()
      val predictor = value(317, fallback = 1).toInt()
      val format = value(339, fallback = 1).toInt() // 1 tamsayı, 3 kayan nokta.
      val extraSamples = value(338, fallback = 0).toInt()

      // Only chunky (contiguous) integer samples of 1, 2, 4, 8 or 16 bits are accepted.
      if (planar != 1 || format != 1 || bits !in intArrayOf(1, 2, 4, 8, 16)) unsupported()
      if (photometric !in 0..3) unsupported() // YCbCr, Lab, mantık maskesi.
      if (compression !in intArrayOf(1, 5, 8, 32946, 32773)) unsupported()
      // The horizontal predictor is undone only for 8-bit samples; every other predictor value is
      // rejected.
      if (predictor != 1 && (predictor != 2 || bits != 8)) unsupported()
      if (samples < 1) unsupported()
      if (photometric == 2 && samples < 3) unsupported()
      // Without RGB, at most two samples are allowed, and convertRow reads the second one as
      // alpha.
      if (photometric != 2 && samples > 2) unsupported() // CMYK vb. burada çevrilmiyor.
      if (photometric == 3 && bits > 8) unsupported()

      // A missing rows-per-strip value means a single strip covering the whole image, and coercion
      // keeps the value between 1 and height, so 2^32 - 1 also means one strip.
      val rowsPerStrip = value(278, fallback = height.toLong()).coerceIn(1L, height.toLong()).toInt()
      // This is ceiling division; for example height 100 with 30 rows per strip gives 4 strips,
      // and the last strip holds 10 rows.
      val stripCount = (height + rowsPerStrip - 1) / rowsPerStrip
      val offsets = tags[273] ?: unsupported()
      if (offsets.count < stripCount) throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası bozuk.", null)

      // Rounds bits up to whole bytes; for example width 10 with one 1-bit sample gives (10 + 7) /
      // 8 = 2 bytes per row.
      val rowBytes = (width.toLong() * samples * bits + 7) / 8
      if (rowBytes > 1073741823L) throw ImageLimits.tooLarge()
      // Bounds one strip's buffer so that the later Math.toIntExact and the ByteArray allocation
      // stay within Int range.
      if (rowsPerStrip * rowBytes > 1073741823L) throw ImageLimits.tooLarge()
      // The map holds 2^bits entries, so an 8-bit sample indexes 256 colours and a 4-bit sample
      // indexes 16.
      val palette = if (photometric == 3) {
        val colors = 1 shl bits
        IntArray(colors) { entry ->
          // Renk haritası kanal kanal sıralanır: önce tüm kırmızılar, sonra yeşiller, sonra maviler.
          0xFF000000.toInt() or
            (colorChannel(colors, entry, 0) shl 16) or
            (colorChannel(colors, entry, 1) shl 8) or
            colorChannel(colors, entry, 2)
        }
      } else null

      // The bitmap is allocated before any strip is read, so the catch below must release it on
      // failure.
      val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      try {
        val scanline = IntArray(width)
        var produced = 0
        for (strip in 0 until stripCount) {
          // The last strip may be shorter than the others, so its row count is clipped to the rows
          // that remain.
          val rows = minOf(rowsPerStrip, height - strip * rowsPerStrip)
          val at = value(273, strip).toInt()
          val declared = value(279, strip)
          // Without a byte count, the strip is taken to run to the end of the buffer.
          val length = if (declared < 0) data.limit() - at else declared.toInt()
          if (at < 0 || length < 0 || at + length.toLong() > data.limit()) {
            throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası bozuk.", null)
          }
          val expected = Math.toIntExact(rows * rowBytes)
          val packed = ByteArray(length)
          data.duplicate().apply { position(at) }.get(packed)
          // Compression codes 8 and 32946 both reach the Deflate branch through else.
          val raw = when (compression) {
            // Uncompressed data is padded with zeros or truncated to exactly expected bytes.
            1 -> packed.copyOf(expected)
            5 -> lzw(packed, expected)
            32773 -> packBits(packed, expected)
            else -> inflate(packed, expected)
          }
          for (row in 0 until rows) {
            // Each row starts at a whole-byte offset, because rowBytes is rounded up per row.
            val base = (row * rowBytes).toInt()
            // The predictor runs in place on raw, before the row is converted.
            if (predictor == 2) undoPredictor(raw, base, width, samples)
            convertRow(raw, base, width, samples, bits, photometric, extraSamples, palette, scanline)
            output.setPixels(scanline, 0, width, 0, produced, width, 1)
            produced++
          }
        }
        return output
      } catch (error: Throwable) {
        output.recycle()
        throw error
      }
    }

    // Renk haritası girdileri 16 bitliktir; yüksek bayt alınır.
    private fun colorChannel(colors: Int, entry: Int, channel: Int): Int =
      (value(320, channel * colors + entry, 0L) shr 8).toInt() and 0xFF

    // Rebuilds each sample by adding the same channel of the previous pixel; the byte conversion
    // wraps the sum modulo 256.
    private fun undoPredictor(buffer: ByteArray, base: Int, width: Int, samples: Int) {
      val end = width * samples
      for (i in samples until end) {
        buffer[base + i] = (buffer[base + i] + buffer[base + i - samples]).toByte()
      }
    }

    private fun convertRow(
      buffer: ByteArray,
      base: Int,
      width: Int,
      samples: Int,
      bits: Int,
      photometric: Int,
      extraSamples: Int,
      palette: IntArray?,
      out: IntArray,
    ) {
      // The file's byte order decides which byte of a 16-bit sample is the high one.
      val msbFirst = data.order() == ByteOrder.BIG_ENDIAN
      for (x in 0 until width) {
        out[x] = if (photometric == 2) {
          var r = sampleAt(buffer, base, samples, bits, x, 0, msbFirst, photometric)
          var g = sampleAt(buffer, base, samples, bits, x, 1, msbFirst, photometric)
          var b = sampleAt(buffer, base, samples, bits, x, 2, msbFirst, photometric)
          val a = if (samples > 3) sampleAt(buffer, base, samples, bits, x, 3, msbFirst, photometric) else 255
          // İlişkili (önceden çarpılmış) alfa geri bölünür.
          if (extraSamples == 1 && a in 1..254) {
            // For example r 64 with a 128 becomes 64 * 255 / 128 = 127.
            r = (r * 255 / a).coerceAtMost(255)
            g = (g * 255 / a).coerceAtMost(255)
            b = (b * 255 / a).coerceAtMost(255)
          }
          (a shl 24) or (r shl 16) or (g shl 8) or b
        } else if (photometric == 3) {
          palette!![sampleAt(buffer, base, samples, bits, x, 0, msbFirst, photometric)]
        } else {
          // Gri tonlama; WhiteIsZero (0) ise değer ters çevrilir.
          var gray = sampleAt(buffer, base, samples, bits, x, 0, msbFirst, photometric)
          if (photometric == 0) gray = 255 - gray
          // With two samples, the second sample is taken as alpha.
          val a = if (samples > 1) sampleAt(buffer, base, samples, bits, x, 1, msbFirst, photometric) else 255
          (a shl 24) or (gray shl 16) or (gray shl 8) or gray
        }
      }
    }

    // The argument passed as palette is the photometric value; when it is 3, the raw palette index
    // is returned without scaling.
    private fun sampleAt(
      buffer: ByteArray,
      base: Int,
      samples: Int,
      bits: Int,
      pixel: Int,
      channel: Int,
      msbFirst: Boolean,
      palette: Int,
    ): Int {
      val index = pixel * samples + channel
      // 8-bit samples need no scaling and are returned as unsigned bytes.
      if (bits == 8) return buffer[base + index].toInt() and 0xFF
      if (bits == 16) {
        // Yüksek bayt yeter; üretilen ARGB-8 için düşük bayt gürültüsü boşa hesap.
        val high = buffer[base + index * 2 + (if (msbFirst) 0 else 1)].toInt()
        return high and 0xFF
      }
      val start = index * bits
      val byte = buffer[base + start / 8].toInt() and 0xFF
      // Sub-byte samples are packed from the high bits down; for 4-bit data, index 0 shifts by 4
      // and index 1 shifts by 0.
      val shift = 8 - bits - (start % 8)
      val value = (byte shr shift) and ((1 shl bits) - 1)
      // Scales to 0..255; for example a 2-bit value of 1 becomes 1 * 255 / 3 = 85.
      return if (palette == 3) value else value * 255 / ((1 shl bits) - 1)
    }

    // Expands PackBits data into exactly expected bytes, and any output that is not reached stays
    // zero.
    private fun packBits(source: ByteArray, expected: Int): ByteArray {
      val result = ByteArray(expected)
      var read = 0
      var written = 0
      while (read < source.size && written < expected) {
        val header = source[read++].toInt()
        // A header from 0 to 127 copies the next header + 1 literal bytes, clipped to the input
        // and output that remain.
        if (header >= 0) {
          val length = minOf(header + 1, source.size - read, expected - written)
          System.arraycopy(source, read, result, written, length)
          // read advances by the full literal length even when the copy was clipped, which ends
          // the loop if the input ran out.
          read += header + 1
          written += length
        } else if (header != -128) {
          if (read >= source.size) break
          val length = minOf(1 - header, expected - written)
          result.fill(source[read++], written, written + length)
          written += length
        }
      }
      return result
    }

    // Akış erken biterse o ana kadar açılan kısım döndürülür.
    private fun inflate(source: ByteArray, expected: Int): ByteArray {
      val inflater = Inflater()
      return try {
        inflater.setInput(source)
        val result = ByteArray(expected)
        var written = 0
        while (written < expected && !inflater.finished()) {
          val produced = inflater.inflate(result, written, expected - written)
          // Stops when no output is produced and the inflater needs more input or a preset
          // dictionary, so a short stream cannot loop forever.
          if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
          written += produced
        }
        result
      } catch (error: DataFormatException) {
        throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası bozuk.", error)
      } finally {
        inflater.end()
      }
    }

    // TIFF LZW'si kod genişliğini sığa dolduğunda değil, bir eksiğinde artırır (early change).
    private fun lzw(source: ByteArray, expected: Int): ByteArray {
      val result = ByteArray(expected)
      // Each table slot holds a string as a prefix code plus one suffix byte, along with the
      // string's first byte; codes 256 and 257 are reserved.
      val prefix = IntArray(4096)
      val suffix = ByteArray(4096)
      val firstChar = ByteArray(4096)
      for (i in 0 until 256) firstChar[i] = i.toByte()
      val stack = ByteArray(4097)
      var written = 0
      var buffer = 0
      var bits = 0
      var position = 0
      var codeSize = 9

      fun read(): Int {
        while (bits < codeSize) {
          // Running out of input is reported as code 257, so the main loop ends as it would on an
          // explicit end code.
          if (position >= source.size) return 257
          buffer = (buffer shl 8) or (source[position++].toInt() and 0xFF)
          bits += 8
        }
        bits -= codeSize
        // Codes are read MSB-first from the bit accumulator, and the used bits are masked off
        // afterwards.
        val code = (buffer ushr bits) and ((1 shl codeSize) - 1)
        buffer = buffer and ((1 shl bits) - 1)
        return code
      }

      var free = 258
      // Walks the prefix chain from the last byte back to the first, so the stack is popped in
      // reverse to emit the string in order.
      fun emit(code: Int) {
        var length = 0
        var current = code
        while (current >= 258) {
          stack[length++] = suffix[current]
          current = prefix[current]
        }
        stack[length++] = current.toByte()
        while (length > 0 && written < expected) result[written++] = stack[--length]
      }

      var old = -1
      while (written < expected) {
        val code = read()
        // Code 257 ends the strip.
        if (code == 257) break
        // Code 256 clears the table and resets the code width to 9 bits.
        if (code == 256) {
          codeSize = 9
          free = 258
          old = -1
          continue
        }
        // The first code after a clear must be a literal byte, because there is no previous string
        // to extend yet.
        if (old < 0) {
          if (code >= 256) throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası bozuk.", null)
          result[written++] = code.toByte()
          old = code
          continue
        }
        // A code can be at most free, the next code still unassigned.
        if (code > free) throw CodedException("ERR_IMAGE_DECODE", "TIFF dosyası bozuk.", null)
        if (code < free) {
          emit(code)
          if (free < 4096) {
            prefix[free] = old
            suffix[free] = firstChar[code]
            firstChar[free] = firstChar[old]
            free++
          }
        } else {
          // When code equals free, the new string is the previous string plus its own first byte,
          // so the table entry is added before it is emitted.
          if (free < 4096) {
            prefix[free] = old
            suffix[free] = firstChar[old]
            firstChar[free] = firstChar[old]
            free++
          }
          emit(code)
        }
        old = code
        // For example, the width grows from 9 to 10 bits once free reaches 511, and it never
        // exceeds 12 bits.
        if (free >= (1 shl codeSize) - 1 && codeSize < 12) codeSize++
      }
      return result
    }

    // Gives the byte width of each IFD value type, so that value() can tell inline values from
    // offsets.
    private fun typeSize(type: Int): Int = when (type) {
      3, 8 -> 2
      4, 9, 11 -> 4
      5, 10, 12 -> 8
      else -> 1
    }
  }
}
