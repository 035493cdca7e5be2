/*
 * Streams a Bitmap to a BMP file bottom-up, one row at a time. It writes 32-bit BGRA with bitfield
 * masks when the bitmap has alpha, and 24-bit BGR otherwise. Header size and row stride are
 * computed first, so the file size can be checked and written before any pixel data.
 */
package com.gardenor.media

import android.graphics.Bitmap

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Bitmap'i BMP dosyasına yazan ince yazıcı. Alfa varsa 32-bit V4 başlık
 * (BI_BITFIELDS) kullanır — değilse 14-byte BITMAPFILEHEADER +
 * 40-byte BITMAPINFOHEADER (54 byte) ile 24-bit çıktı verir.
 *
 * Satır başına IntArray ile (width * height) tam piksel tamponu tutmadan
 * alttan yukarı yazar.
 */
object BmpWriter {
  fun write(bitmap: Bitmap, output: File) {
    val width = bitmap.width
    val height = bitmap.height
    val hasAlpha = bitmap.hasAlpha()
    val bpp = if (hasAlpha) 4 else 3
    // Rows are padded to a multiple of 4 bytes; for example, width 5 at 3 bytes per pixel gives 15
    // bytes, rounded up to 16.
    val rowStride = ((width * bpp + 3) / 4) * 4
    val headerSize = if (hasAlpha) 14 + 108 else 14 + 40
    // This is a Long so that large images fail the size check below instead of overflowing Int.
    val pixelBytes = rowStride.toLong() * height
    val fileSize = headerSize + pixelBytes

    if (fileSize > Int.MAX_VALUE) throw ImageLimits.tooLarge()

    BufferedOutputStream(FileOutputStream(output), 64 * 1024).use { out ->
      // BITMAPFILEHEADER (14 byte)
      out.write('B'.code)
      out.write('M'.code)
      writeLe32(out, fileSize.toInt())
      writeLe32(out, 0) // reserved
      // Pixel data starts right after the headers, since no color table is written.
      writeLe32(out, headerSize) // pixel array offset

      // Bilgi başlığı: alfa varsa V4 (108), yoksa BITMAPINFOHEADER (40).
      writeLe32(out, headerSize - 14) // biSize
      writeLe32(out, width) // biWidth
      writeLe32(out, height) // biHeight (pozitif = bottom-up)
      writeLe16(out, 1) // biPlanes
      writeLe16(out, bpp * 8) // biBitCount
      writeLe32(out, if (hasAlpha) 3 /* BI_BITFIELDS */ else 0 /* BI_RGB */) // biCompression
      writeLe32(out, pixelBytes.toInt()) // biSizeImage
      writeLe32(out, 2835) // biXPelsPerMeter (72 dpi)
      writeLe32(out, 2835) // biYPelsPerMeter
      writeLe32(out, 0) // biClrUsed
      writeLe32(out, 0) // biClrImportant

      if (hasAlpha) {
        // BI_BITFIELDS maskeleri — BGRA düzeni (alfa en yüksek bayt)
        writeLe32(out, 0x00FF0000) // R
        writeLe32(out, 0x0000FF00) // G
        writeLe32(out, 0x000000FF) // B
        writeLe32(out, 0xFF000000.toInt()) // A

        // V4: LCS_WINDOWS_COLOR_SPACE (sRGB 'BGRs', little-endian byte sırası)
        writeLe32(out, 0x73524742) // 'BGRs'
        // This completes the 108-byte V4 header: 40 bytes, plus 16 of masks, 4 of color space and
        // 48 here.
        repeat(12) { writeLe32(out, 0) } // endpoint + gama
      }

      val rowPixels = IntArray(width)
      // Both arrays are reused for every row; padding bytes stay zero because each row overwrites
      // only the first width*bpp bytes.
      val rowBytes = ByteArray(rowStride)

      // Bottom-up: iç satır sırasıyla (height-1) ... 0
      for (y in height - 1 downTo 0) {
        bitmap.getPixels(rowPixels, 0, width, 0, y, width, 1)
        var k = 0
        for (x in 0 until width) {
          val p = rowPixels[x]
          // Splits the packed ARGB value into channels, which BMP stores in B, G, R order, with A
          // last when alpha is present.
          val a = (p ushr 24) and 0xFF
          val r = (p ushr 16) and 0xFF
          val g = (p ushr 8) and 0xFF
          val b = p and 0xFF
          rowBytes[k++] = b.toByte()
          rowBytes[k++] = g.toByte()
          rowBytes[k++] = r.toByte()
          if (hasAlpha) rowBytes[k++] = a.toByte()
        }
        out.write(rowBytes)
      }
    }
  }
}
