/*
 * Renders one PDF page to an image through PdfPageImage.render and returns its result map. Both
 * URI strings are parsed again on each run.
 */
package com.gardenor.media

import android.content.ContentResolver
import android.net.Uri

import java.util.concurrent.CancellationException

/**
 * Renders one PDF page to an image; cancellation passes through, any other
 * failure is wrapped as `ERR_PDF_IMAGE_FAILED`.
 */
class RenderPdfPageTask(
    private val resolver: ContentResolver,
    private val sourceUri: String,
    private val destinationUri: String,
    private val pageNumber: Int,
    private val format: String,
    private val maxSide: Int,
    private val quality: Int,
    private val module: GardenorMediaModule
) {
    fun run(): Map<String, Int> {
        return try {
            PdfPageImage.render(
                resolver,
                Uri.parse(sourceUri),
                Uri.parse(destinationUri),
                pageNumber,
                format,
                maxSide,
                quality
            )
        } catch (error: CancellationException) {
            // CancellationException is itself an Exception, so it is caught first and rethrown
            // unchanged. Without this, the next clause would turn a cancellation into a file
            // error.
            throw error
        } catch (error: Exception) {
            throw module.fileError(error, "ERR_PDF_IMAGE_FAILED", "PDF okunamadı veya sayfanın görseli oluşturulamadı.")
        }
    }
}
