/*
 * Renders one page of a local PDF, given as a file or content URI, into a new JPEG or PNG file at
 * a file URI. It first checks the format, the URIs, the output extension, the size and quality
 * bounds, and that no output exists yet. The page is scaled so its longer side equals maxSide,
 * painted over white and encoded into a temporary file beside the output. That file is then
 * renamed onto the output under a lock shared by all calls. It returns the bitmap's pixel width
 * and height.
 */
package com.gardenor.media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

object PdfPageImage {
  /**
   * Held around the final existence check and rename so two calls in this process cannot both
   * claim the same output name.
   */
  private val outputLock = Any()

  fun render(
      resolver: ContentResolver,
      source: Uri,
      destination: Uri,
      pageNumber: Int,
      format: String,
      maxSide: Int,
      quality: Int
  ): Map<String, Int> {
    val compressFormat =
        when (format) {
          "jpg" -> Bitmap.CompressFormat.JPEG
          "png" -> Bitmap.CompressFormat.PNG
          else -> throw CodedException("ERR_PDF_IMAGE_FORMAT", "PDF sayfası için JPG veya PNG seçin.", null)
        }
    val outputPath = destination.path
    // The source may come through a content provider, but the output must be a plain file path
    // because it is written through java.io.File.
    if (source.scheme !in listOf("file", "content") ||
        destination.scheme != "file" ||
        outputPath == null
    ) {
      throw CodedException("ERR_INVALID_MEDIA_URI", "Yerel dosya adresi geçersiz.", null)
    }
    val output = File(outputPath)
    val parent = output.parentFile
    // The extension must match the format, ignoring case: "page.PNG" with format "png" passes. A
    // file source equal to the output is refused so the PDF is never overwritten.
    if (parent == null || !output.extension.equals(format, ignoreCase = true) ||
        (source.path == outputPath && source.scheme == "file")
    ) {
      throw CodedException("ERR_INVALID_MEDIA_URI", "Çıktı adı veya konumu geçersiz.", null)
    }
    if (output.exists()) {
      throw CodedException("ERR_OUTPUT_EXISTS", "Bu adla bir çıktı zaten var.", null)
    }
    if (maxSide !in 256..4096 || quality !in 0..100) {
      throw CodedException(
          "ERR_PDF_IMAGE_SIZE",
          "Uzun kenar 256–4096 piksel, kalite yüzde 0–100 olmalı.",
          null
      )
    }
    val descriptor =
        resolver.openFileDescriptor(source, "r")
            ?: throw IOException("PDF source is unavailable")
    // If the constructor fails, the renderer never takes the descriptor, so it is closed here. A
    // SecurityException is reported with the locked-PDF code.
    val renderer =
        try {
          PdfRenderer(descriptor)
        } catch (error: Exception) {
          runCatching { descriptor.close() }
          if (error is SecurityException) {
            throw CodedException(
                "ERR_PDF_LOCKED",
                "Parola korumalı PDF dosyaları desteklenmiyor.",
                error
            )
          }
          throw error
        }
    renderer.use {
      // pageNumber counts from 1, while openPage counts from 0.
      if (pageNumber !in 1..renderer.pageCount) {
        throw CodedException(
            "ERR_PDF_PAGE",
            "Sayfa numarası 1 ile ${renderer.pageCount} arasında olmalı.",
            null
        )
      }
      val page = renderer.openPage(pageNumber - 1)
      page.use {
        if (it.width <= 0 || it.height <= 0) throw IOException("Invalid PDF page dimensions")
        // Example: a 612×792 page with maxSide 1024 gives scale ≈1.293, so width 791 and height
        // 1024.
        val scale = maxSide.toDouble() / max(it.width, it.height)
        val width = (it.width * scale).roundToInt().coerceAtLeast(1)
        val height = (it.height * scale).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
          // Unpainted areas of the page come out white instead of transparent.
          bitmap.eraseColor(Color.WHITE)
          // The matrix uses the rounded bitmap size, so the page fills the bitmap exactly despite
          // rounding.
          val matrix = Matrix().apply {
            setScale(
                width.toFloat() / it.width,
                height.toFloat() / it.height
            )
          }
          it.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
          // The temporary file sits in the output's directory, so renameTo stays within one
          // directory.
          val temporary = File.createTempFile("gardenor-pdf-", ".$format", parent)
          try {
            temporary.outputStream().buffered().use { stream ->
              if (!bitmap.compress(compressFormat, quality, stream)) {
                throw IOException("Could not encode PDF page image")
              }
            }
            if (temporary.length() == 0L) throw IOException("PDF page image is empty")
            synchronized(outputLock) {
              // Checked again because another call may have created the output while this one was
              // encoding.
              if (output.exists()) {
                throw CodedException(
                    "ERR_OUTPUT_EXISTS",
                    "Bu adla bir çıktı zaten var.",
                    null
                )
              }
              if (!temporary.renameTo(output)) {
                throw IOException("Could not move the PDF page image")
              }
            }
          } finally {
            // After a successful rename the temporary path no longer exists. On any failure this
            // removes the partial file.
            temporary.delete()
          }
          return mapOf("width" to width, "height" to height)
        } finally {
          // Recycled on every path, including failed encoding or rename.
          bitmap.recycle()
        }
      }
    }
  }
}
