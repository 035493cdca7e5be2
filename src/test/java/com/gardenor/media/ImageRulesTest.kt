/*
 * The rules the image jobs rest on: TIFF decoding and writing, GIF's LZW stream and palette, the
 * PDF and ICO structures, and the long-edge bound of decoded images.
 */
package com.gardenor.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import expo.modules.kotlin.exception.CodedException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.zip.Deflater
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageRulesTest {
  /**
   * JUnit builds a new instance for each test, so this folder and the task below start fresh every
   * time.
   */
  @get:Rule val folder = TemporaryFolder()
  /**
   * The TIFF writer test cancels this task at its end; because each test has its own instance, the
   * cancel does not reach other tests.
   */
  private val task = ConvertTask("t") {}

  /**
   * Reads every pixel row by row, as ARGB ints, so whole images can be compared with one array
   * assertion.
   */
  private fun pixels(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

  private fun decode(bytes: ByteArray) = TiffDecoder.decode(ByteBuffer.wrap(bytes))

  /**
   * Fails unless the block throws CodedException and returns its code, so tests assert the error
   * category rather than the message.
   */
  private fun code(block: () -> Unit) = assertThrows(CodedException::class.java, block).code

  /** A one-strip TIFF; tags map to (type, values), and 273/279 are filled in for the strip. */
  private fun tiff(width: Int, height: Int, strip: ByteArray, tags: Map<Int, Pair<Int, IntArray>>, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    // Tags passed in override these defaults through map addition; the map is sorted because TIFF
    // wants IFD entries in ascending tag order.
    val all = (mapOf(256 to (4 to intArrayOf(width)), 257 to (4 to intArrayOf(height)), 273 to (4 to intArrayOf(0)), 279 to (4 to intArrayOf(strip.size))) + tags).toSortedMap()
    // Out-of-line values start after the 8-byte header, the 2-byte entry count, 12 bytes per entry
    // and the 4-byte next-IFD offset.
    val extraAt = 8 + 2 + all.size * 12 + 4
    // Only values wider than the 4-byte field go out of line, with SHORT at 2 bytes and every
    // other type at 4; a 48-entry colormap takes 96 bytes.
    val extraSize = all.values.sumOf { (type, values) -> if (values.size * (if (type == 3) 2 else 4) > 4) values.size * (if (type == 3) 2 else 4) else 0 }
    val out = ByteBuffer.allocate(extraAt + extraSize + strip.size).order(order)
    // Writes II or MM to match the chosen order, the magic 42 and an IFD offset of 8.
    out.put(if (order == ByteOrder.LITTLE_ENDIAN) 0x49 else 0x4D).put(if (order == ByteOrder.LITTLE_ENDIAN) 0x49 else 0x4D).putShort(42).putInt(8).putShort(all.size.toShort())
    var extra = extraAt
    for ((tag, entry) in all) {
      val (type, raw) = entry
      // StripOffsets always points just past the out-of-line area, which is where the strip is
      // placed.
      val values = if (tag == 273) intArrayOf(extraAt + extraSize) else raw
      val size = if (type == 3) 2 else 4
      out.putShort(tag.toShort()).putShort(type.toShort()).putInt(values.size)
      // Absolute puts leave the position alone, so putInt advances past the field; inline SHORTs
      // land in the first two bytes of their field.
      val at = if (values.size * size > 4) extra.also { out.putInt(it); extra += values.size * size } else out.position().also { out.putInt(0) }
      values.forEachIndexed { i, v -> if (type == 3) out.putShort(at + i * 2, v.toShort()) else out.putInt(at + i * 4, v) }
    }
    out.putInt(0)
    // Skips to the strip's offset, because the out-of-line values were written with absolute puts.
    out.position(extraAt + extraSize)
    return out.put(strip).array()
  }

  /**
   * Three 8-bit RGB tags with the given sample count; an extra entry with the same tag replaces
   * the default.
   */
  private fun rgb(samples: Int, vararg extra: Pair<Int, Pair<Int, IntArray>>) =
    mapOf(258 to (3 to IntArray(samples) { 8 }), 262 to (3 to intArrayOf(2)), 277 to (3 to intArrayOf(samples))) + extra

  @Test
  fun tiffDecoderReadsEveryCompressionAndThePredictor() {
    val random = Random(7)
    val image = BufferedImage(157, 93, BufferedImage.TYPE_INT_RGB)
    // The left 80 columns are seeded noise and the rest a smooth gradient, so each compression
    // meets both incompressible and repetitive data.
    for (y in 0 until 93) for (x in 0 until 157) image.setRGB(x, y, if (x < 80) random.nextInt() else (x * 3) shl 8 or y)
    val expected = IntArray(157 * 93) { image.getRGB(it % 157, it / 157) or 0xFF000000.toInt() }
    for (compression in listOf("LZW", "PackBits", "Deflate", "ZLib", null)) {
      val bytes = ByteArrayOutputStream()
      val writer = ImageIO.getImageWritersByFormatName("tiff").next()
      val stream = ImageIO.createImageOutputStream(bytes)
      writer.output = stream
      val param = writer.defaultWriteParam
      if (compression != null) {
        param.compressionMode = ImageWriteParam.MODE_EXPLICIT
        param.compressionType = compression
      }
      writer.write(null, IIOImage(image, null, null), param)
      stream.close()
      // Uses the compression name as the message, so a failure names the method that broke.
      assertArrayEquals(compression, expected, pixels(decode(bytes.toByteArray())))
    }
    // Horizontal differencing undone per row, here under Deflate.
    val rows = Array(3) { y -> ByteArray(12) { (y * 40 + it * 7).toByte() } }
    // Each byte minus the one three before it, the same channel of the previous pixel, which is
    // horizontal differencing for 3 samples per pixel.
    val differenced = rows.flatMap { row -> row.indices.map { i -> (row[i] - (if (i >= 3) row[i - 3] else 0)).toByte() } }.toByteArray()
    val deflated = Deflater().run { setInput(differenced); finish(); ByteArray(200).let { it.copyOf(deflate(it)) } }
    val decoded = decode(tiff(4, 3, deflated, rgb(3, 259 to (3 to intArrayOf(8)), 317 to (3 to intArrayOf(2)))))
    // Undoing the predictor adds up along the row, so the last pixel, (3,2), depends on every byte
    // before it in that row.
    assertEquals(0xFF000000.toInt() or (rows[2][9].toInt() and 0xFF shl 16) or (rows[2][10].toInt() and 0xFF shl 8) or (rows[2][11].toInt() and 0xFF), decoded.getPixel(3, 2))
  }

  @Test
  fun tiffDecoderReadsPalettesGraysAlphaAndBitDepths() {
    // With 4 bits the colormap holds 16 reds, 16 greens and 16 blues, and the decoder keeps the
    // high byte: red i × 4096 becomes i × 16, and green 0xFF00 becomes 0xFF.
    val colormap = IntArray(48) { if (it < 16) it * 4096 else if (it < 32) 0xFF00 else 0 }
    val palette = decode(tiff(4, 1, byteArrayOf(0x01, 0x2F), mapOf(258 to (3 to intArrayOf(4)), 262 to (3 to intArrayOf(3)), 320 to (3 to colormap))))
    // The bytes 0x01 and 0x2F hold the indices 0, 1, 2 and 15, so red reads 0x00, 0x10, 0x20 and
    // 0xF0.
    assertArrayEquals(intArrayOf(0xFF00FF00.toInt(), 0xFF10FF00.toInt(), 0xFF20FF00.toInt(), 0xFFF0FF00.toInt()), pixels(palette))

    // With no BitsPerSample tag the TIFF default of 1 bit applies; 0xA0 gives the bits 1, 0, 1,
    // and under WhiteIsZero a 1 is black.
    val whiteIsZero = decode(tiff(3, 1, byteArrayOf(0xA0.toByte()), mapOf(262 to (3 to intArrayOf(0)))))
    assertArrayEquals(intArrayOf(0xFF000000.toInt(), -1, 0xFF000000.toInt()), pixels(whiteIsZero))
    // Rows per strip of 2^32 - 1 is one strip for the whole image.
    val oneStrip = decode(tiff(3, 2, byteArrayOf(0xA0.toByte(), 0x40), mapOf(262 to (3 to intArrayOf(0)), 278 to (4 to intArrayOf(-1)))))
    // Each row starts on a new byte: the second row, 0x40, reads 0, 1, 0, so it comes out white,
    // black, white.
    assertArrayEquals(intArrayOf(0xFF000000.toInt(), -1, 0xFF000000.toInt(), -1, 0xFF000000.toInt(), -1), pixels(oneStrip))
    val twoBit = decode(tiff(4, 1, byteArrayOf(0x1B), mapOf(258 to (3 to intArrayOf(2)), 262 to (3 to intArrayOf(1)))))
    // 0x1B holds the 2-bit values 0, 1, 2 and 3, scaled by 85 to span 0 to 255 under BlackIsZero.
    assertArrayEquals(intArrayOf(0, 85, 170, 255).map { 0xFF000000.toInt() or it * 0x010101 }.toIntArray(), pixels(twoBit))

    val sixteen = byteArrayOf(0x12, 0x34, 0x56, 0x78, 0x9A.toByte(), 0xBC.toByte())
    val bigEndian = decode(tiff(1, 1, sixteen, rgb(3, 258 to (3 to intArrayOf(16, 16, 16))), ByteOrder.BIG_ENDIAN))
    // The decoder keeps the high byte of each 16-bit sample: big-endian reads 0x1234, 0x5678 and
    // 0x9ABC, giving 12, 56 and 9A.
    assertEquals(0xFF12569A.toInt(), bigEndian.getPixel(0, 0))
    val littleEndian = decode(tiff(1, 1, sixteen, rgb(3, 258 to (3 to intArrayOf(16, 16, 16)))))
    // The same bytes read little-endian are 0x3412, 0x7856 and 0xBC9A, so the pixel becomes 34,
    // 78, BC.
    assertEquals(0xFF3478BC.toInt(), littleEndian.getPixel(0, 0))

    val associated = decode(tiff(1, 1, byteArrayOf(64, 32, 0, 128.toByte()), rgb(4, 338 to (3 to intArrayOf(1)))))
    // r 64 and g 32 at alpha 128 are divided back to 127 and 63; the bitmap stores them premultiplied.
    assertEquals(bitmap(1, 1) { _, _ -> 0x807F3F00.toInt() }.getPixel(0, 0), associated.getPixel(0, 0))
    val grayAlpha = decode(tiff(1, 1, byteArrayOf(200.toByte(), 77), mapOf(258 to (3 to intArrayOf(8, 8)), 262 to (3 to intArrayOf(1)), 277 to (3 to intArrayOf(2)))))
    // Gray 200 (0xC8) with alpha 77 (0x4D); the expected pixel goes through a bitmap too, so both
    // sides get the same storage rounding.
    assertEquals(bitmap(1, 1) { _, _ -> 0x4DC8C8C8 }.getPixel(0, 0), grayAlpha.getPixel(0, 0))
  }

  @Test
  fun tiffDecoderRefusesUnsupportedAndCorruptFiles() {
    val plain = rgb(3)
    val strip = ByteArray(12)
    // By TIFF tag number: tiles, compression 7, planar layout, photometric 5 and predictor 3; the
    // last set lacks SamplesPerPixel, which leaves one sample for RGB.
    for (unsupported in listOf(plain + (322 to (4 to intArrayOf(16))), plain + (259 to (3 to intArrayOf(7))), plain + (284 to (3 to intArrayOf(2))),
      plain + (262 to (3 to intArrayOf(5))), plain + (317 to (3 to intArrayOf(3))), mapOf(258 to (3 to intArrayOf(8)), 262 to (3 to intArrayOf(2))))) {
      assertEquals("ERR_TIFF_UNSUPPORTED", code { decode(tiff(2, 2, strip, unsupported)) })
    }
    // Version 43 in place of 42 marks BigTIFF, which is refused as unsupported.
    assertEquals("ERR_TIFF_UNSUPPORTED", code { decode(tiff(2, 2, strip, plain).also { it[2] = 43 }) })
    // A 9000 × 2 image has only 18000 pixels, yet it is refused, so the size bound applies to a
    // side length.
    assertEquals("ERR_IMAGE_TOO_LARGE", code { decode(tiff(9000, 2, strip, plain)) })
    // The strip byte count of 5000 runs past the end of the file.
    assertEquals("ERR_IMAGE_DECODE", code { decode(tiff(2, 2, strip, plain + (279 to (4 to intArrayOf(5000))))) })
    // Sets the IFD offset to 4, so the header itself would be read as the IFD.
    assertEquals("ERR_IMAGE_DECODE", code { decode(tiff(2, 2, strip, plain).also { it[4] = 4 }) })
    // LZW codes 256 (clear), 65, then 300, which is past the next free code.
    assertEquals("ERR_IMAGE_DECODE", code { decode(tiff(2, 2, byteArrayOf(0x80.toByte(), 0x10, 0x65, 0x80.toByte()), plain + (259 to (3 to intArrayOf(5))))) })
    // The header stops before the IFD offset.
    assertEquals("ERR_IMAGE_DECODE", code { decode(byteArrayOf(0x49, 0x49, 42, 0)) })
  }

  @Test
  fun tiffWriterStreamsStripsThatDecodersReadBack() {
    // 70 × 4 = 280 bytes per row gives 65536 / 280 = 234 rows per strip, so 1000 rows take 5
    // strips and use the out-of-line offset and count arrays.
    val translucent = bitmap(70, 1000) { x, y -> (x * 3 shl 24) or (y % 256 shl 16) or (x shl 8) or 0x40 }
    // 27 bytes per row caps the strip at all 4 rows, so this image uses the single-strip path with
    // its values inline.
    val opaque = bitmap(9, 4) { x, y -> 0xFF000000.toInt() or (x * 20 shl 16) or (y * 50) }
    for (source in listOf(translucent, opaque)) {
      val file = folder.newFile()
      TiffWriter.write(source, file, task)
      assertArrayEquals(pixels(source), pixels(TiffDecoder.decode(ByteBuffer.wrap(file.readBytes()))))
      // A second, independent reader must agree on the width, a sample pixel and whether there is
      // alpha.
      val standard = ImageIO.read(file)
      assertEquals(source.width, standard.width)
      assertEquals(source.getPixel(5, 3), standard.getRGB(5, 3))
      assertEquals(source.hasAlpha(), standard.colorModel.hasAlpha())
    }
    task.cancel()
    // The writer checks the task before row 0, so it throws before writing any pixel.
    assertThrows(ConvertCancelled::class.java) { TiffWriter.write(opaque, folder.newFile(), task) }
  }

  @Test
  fun gifWriterLzwStreamDecodesBackToItsIndices() {
    // 768 bytes make 256 RGB entries.
    val palette = GifPalette(ByteArray(768) { (it * 37 + it / 3).toByte() }, false)
    val random = Random(3)
    for ((width, height) in listOf(300 to 200, 1 to 1)) {
      // Every third index is random and the rest run in stretches of 50, so the LZW stream meets
      // both repeats and noise; 1 × 1 is the smallest stream.
      val indices = ByteArray(width * height) { if (it % 3 == 0) random.nextInt(256).toByte() else (it / 50).toByte() }
      val file = folder.newFile()
      file.outputStream().use { GifWriter(it, width, height, palette, false).run { writeFrame(indices, 5); finish() } }
      val image = ImageIO.read(file)
      for (i in indices.indices) {
        val at = (indices[i].toInt() and 0xFF) * 3
        val expected = (palette.rgb[at].toInt() and 0xFF shl 16) or (palette.rgb[at + 1].toInt() and 0xFF shl 8) or (palette.rgb[at + 2].toInt() and 0xFF)
        // ImageIO returns colours, not indices, so each index is looked up in the palette and
        // alpha is masked off.
        assertEquals(expected, image.getRGB(i % width, i / width) and 0xFFFFFF)
      }
    }
  }

  @Test
  fun gifQuantizerKeepsFewColoursExactAndReservesTransparency() {
    // The fifth colour has alpha 0, so the image holds four opaque colours plus transparency.
    val colors = intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(), -1, 0x00123456)
    val rows = BitmapRows(bitmap(10, 10) { x, y -> colors[(x + y) % 5] })
    val quantizer = GifQuantizer()
    assertTrue(quantizer.hasTransparency(rows))
    quantizer.add(rows)
    val palette = quantizer.palette(true)
    // palette(true) reserves entry 0 for transparency, and its RGB must be zero.
    assertArrayEquals(ByteArray(3), palette.rgb.copyOf(3))
    val indices = quantizer.map(rows, palette, true, null)
    for (i in indices.indices) {
      val color = colors[(i % 10 + i / 10) % 5]
      val at = (indices[i].toInt() and 0xFF) * 3
      if (color ushr 24 == 0) {
        // Every fully transparent pixel must map to the reserved index 0.
        assertEquals(0, indices[i].toInt())
      } else {
        // With only four opaque colours, each must come back exactly from its palette entry.
        assertEquals(color and 0xFFFFFF, (palette.rgb[at].toInt() and 0xFF shl 16) or (palette.rgb[at + 1].toInt() and 0xFF shl 8) or (palette.rgb[at + 2].toInt() and 0xFF))
      }
    }
    val many = GifQuantizer().apply { add(BitmapRows(bitmap(64, 64) { x, y -> 0xFF000000.toInt() or (x * 4 shl 16) or (y * 4 shl 8) })) }
    val full = many.palette(false)
    // 64 × 64 with red x × 4 and green y × 4 has 4096 distinct colours; all 256 palette entries
    // must be used and differ from each other.
    assertEquals(256, (0 until 256).map { full.rgb.copyOfRange(it * 3, it * 3 + 3).toList() }.toSet().size)
  }

  @Test
  fun pdfWriterXrefOffsetsPointAtTheirObjects() {
    val file = folder.newFile()
    PdfWriter.write(bitmap(300, 150) { _, _ -> -1 }, file)
    val pdf = String(file.readBytes(), Charsets.ISO_8859_1)
    val xref = Regex("startxref\n(\\d+)\n%%EOF\n$").find(pdf)!!.groupValues[1].toInt()
    assertTrue(pdf.startsWith("xref\n0 6\n", xref))
    for (id in 1..5) {
      // The header line xref, 0 6 is 9 characters and each entry is 20 bytes; its first 10 digits
      // give the object's byte offset.
      val offset = pdf.substring(xref + 9 + id * 20, xref + 19 + id * 20).toInt()
      assertTrue(pdf.startsWith("$id 0 obj\n", offset))
    }
    // 144 × 72 keeps the 300 × 150 bitmap's 2:1 shape.
    assertTrue(pdf.contains("/MediaBox [0 0 144 72]"))
  }

  @Test
  fun icoWriterDirectoryPointsAtFivePngs() {
    val file = folder.newFile()
    assertEquals(256 to 256, IcoWriter.write(bitmap(100, 50) { _, _ -> 0xFF336699.toInt() }, file))
    val ico = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals(5, ico.getShort(4).toInt())
    for ((i, size) in listOf(256, 64, 48, 32, 16).withIndex()) {
      val entry = 6 + i * 16
      // In ICO directory entries a width byte of 0 stands for 256, hence size % 256.
      assertEquals(size % 256, ico.get(entry).toInt() and 0xFF)
      // Each entry holds its data size at +8 and its offset at +12, and the slice must decode as a
      // PNG of that size.
      val png = file.readBytes().copyOfRange(ico.getInt(entry + 12), ico.getInt(entry + 12) + ico.getInt(entry + 8))
      val image = BitmapFactory.decodeStream(ByteArrayInputStream(png))
      assertEquals(size, image.width)
      // The 100 × 50 source is not square, so the corner stays transparent while the centre takes
      // the colour.
      assertEquals(0, image.getPixel(0, 0) ushr 24)
      assertEquals(0xFF336699.toInt(), image.getPixel(size / 2, size / 2))
    }
  }

  @Test
  fun fitBoundsTheLongEdgeAndKeepsSmallImages() {
    val small = bitmap(40, 30) { _, _ -> -1 }
    // An image already within the bound, or a bound of 0, comes back as the same instance without
    // a copy.
    assertSame(small, ImageDecode.fit(small, 40))
    assertSame(small, ImageDecode.fit(small, 0))
    val fitted = ImageDecode.fit(bitmap(400, 300) { _, _ -> -1 }, 100)
    assertEquals(100 to 75, fitted.width to fitted.height)
    val thin = ImageDecode.fit(bitmap(1000, 2) { _, _ -> -1 }, 100)
    // 1000 × 2 scaled to 100 wide would be 0.2 tall; the height is kept at no less than 1.
    assertEquals(100 to 1, thin.width to thin.height)
  }
}
