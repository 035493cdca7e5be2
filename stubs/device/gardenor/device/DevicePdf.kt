/*
 * Stand-in for the device's PDF renderer, as Robolectric shadows (registered in
 * robolectric.properties): Robolectric's PdfRenderer fails in its constructor. This one reads the
 * page count and each page's MediaBox from the PDF's text (a box that a page does not hold itself
 * is taken from the first in the file), renders nothing, and refuses an encrypted PDF with
 * SecurityException, as the device does.
 */
package gardenor.device

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToInt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class DevicePdfRenderer {
  @RealObject private lateinit var renderer: PdfRenderer
  private lateinit var input: ParcelFileDescriptor
  internal var pages = emptyList<Pair<Int, Int>>()

  @Implementation
  protected fun __constructor__(input: ParcelFileDescriptor) {
    this.input = input
    val pdf = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
    if (!pdf.startsWith("%PDF")) throw IOException("file not in PDF format or corrupted")
    if (Regex("""/Encrypt\b""").containsMatchIn(pdf)) throw SecurityException("password required or incorrect password")
    val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
    val fallback = box.find(pdf)
    pages = Regex("""/Type\s*/Page(?![A-Za-z])""").findAll(pdf).map { page ->
      val start = pdf.lastIndexOf(" obj", page.range.first).coerceAtLeast(0)
      val end = pdf.indexOf("endobj", page.range.last).takeIf { it >= 0 } ?: pdf.length
      val (x0, y0, x1, y1) = (box.find(pdf.substring(start, end)) ?: fallback)?.destructured?.toList()?.map { it.toDouble() }
        ?: listOf(0.0, 0.0, 612.0, 792.0)
      abs(x1 - x0).roundToInt() to abs(y1 - y0).roundToInt()
    }.toList()
  }

  @Implementation
  protected fun getPageCount() = pages.size

  @Implementation
  protected fun openPage(index: Int): PdfRenderer.Page {
    require(index in pages.indices) { "Invalid page index" }
    return ReflectionHelpers.callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, renderer),
      ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
  }

  @Implementation
  protected fun close() {
    input.close()
  }
}

@Implements(PdfRenderer.Page::class)
class DevicePdfPage {
  private var width = 0
  private var height = 0

  @Implementation
  protected fun __constructor__(renderer: PdfRenderer, index: Int) {
    val size = Shadow.extract<DevicePdfRenderer>(renderer).pages[index]
    width = size.first
    height = size.second
  }

  @Implementation
  protected fun getWidth() = width

  @Implementation
  protected fun getHeight() = height

  @Implementation
  protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

  @Implementation
  protected fun close() {}
}
