/*
 * Builds a one-page PDF 1.4 file that shows a single bitmap, and writes it to a file. The bitmap
 * is flattened onto white and JPEG-encoded at quality 92, then embedded unchanged as a DCTDecode
 * image. The document is assembled in memory, and each object's byte offset is recorded when it
 * begins. Those offsets feed the cross-reference table, and startxref points at that table. The
 * page size treats the image as 150 dpi.
 */
package com.gardenor.media

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

object PdfWriter {
  fun write(bitmap: Bitmap, output: File) {
    val jpeg =
        ImageEncoders.withWhiteBackground(bitmap) { flattened ->
          ByteArrayOutputStream().also {
            if (!flattened.compress(Bitmap.CompressFormat.JPEG, 92, it)) {
              throw IOException("Could not encode image")
            }
          }.toByteArray()
        }
    // 72 points per inch at 150 px per inch: 1500 px becomes 720 points, and the result is never
    // below 1.
    val pageWidth = max(1, (bitmap.width * 72.0 / 150.0).roundToInt())
    val pageHeight = max(1, (bitmap.height * 72.0 / 150.0).roundToInt())
    // The image is drawn in a unit square, so this cm scales it to cover the whole page.
    val content =
        String.format(
                Locale.US,
                "q %d 0 0 %d 0 0 cm /Im0 Do Q",
                pageWidth,
                pageHeight
            )
            .toByteArray(Charsets.US_ASCII)
    // Slot 0 is the free-list head; objects 1 to 5 fill the rest.
    val offsets = IntArray(6)
    val pdf = ByteArrayOutputStream(jpeg.size + 2048)

    pdf.writeText("%PDF-1.4\n%âãÏÓ\n")
    pdf.writeBegin(offsets, 1)
    pdf.writeText("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")

    pdf.writeBegin(offsets, 2)
    pdf.writeText("<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n")

    pdf.writeBegin(offsets, 3)
    pdf.writeText(
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pageWidth $pageHeight] " +
            "/Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>\nendobj\n"
    )

    pdf.writeBegin(offsets, 4)
    pdf.writeText(
        "<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} " +
            "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode " +
            "/Length ${jpeg.size} >>\nstream\n"
    )
    pdf.write(jpeg)
    pdf.writeText("\nendstream\nendobj\n")

    pdf.writeBegin(offsets, 5)
    pdf.writeText("<< /Length ${content.size} >>\nstream\n")
    pdf.write(content)
    pdf.writeText("\nendstream\nendobj\n")
    // startxref must hold the byte position where "xref" starts.
    val xrefOffset = pdf.size()
    pdf.writeText("xref\n0 ${offsets.size}\n0000000000 65535 f \n")
    for (index in 1 until offsets.size) {
      // Each entry is exactly 20 bytes: a ten-digit offset, generation, flag and a two-byte line
      // end.
      pdf.writeText(String.format(Locale.US, "%010d 00000 n \n", offsets[index]))
    }
    pdf.writeText(
        "trailer\n<< /Size ${offsets.size} /Root 1 0 R >>\n" +
            "startxref\n$xrefOffset\n%%EOF\n"
    )
    output.outputStream().use { pdf.writeTo(it) }
  }

  private fun ByteArrayOutputStream.writeText(value: String) {
    // ISO-8859-1 writes every character as one byte, so size() stays equal to the byte position
    // used in the offsets.
    write(value.toByteArray(Charsets.ISO_8859_1))
  }

  private fun ByteArrayOutputStream.writeBegin(offsets: IntArray, id: Int) {
    // The offset is recorded before the "N 0 obj" header, as the xref table requires.
    offsets[id] = size()
    writeText("$id 0 obj\n")
  }
}
