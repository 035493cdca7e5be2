/*
 * Validates the target, decodes the source through ImageDecode with its long edge bounded by
 * maxSide, then passes the bitmap to ImageEncoders and returns the width and height that were
 * written. The task is checked for cancellation before decoding and again before encoding.
 */
package com.gardenor.media

import android.content.Context
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.File

/**
 * Encode a decoded still image into the requested output format: JPG, PNG,
 * WebP, GIF, BMP, TIFF, ICO or PDF. GIF output is a single frame.
 */
internal object ImageConverter {

    fun convert(
        context: Context,
        source: Uri,
        output: File,
        target: String,
        quality: Int,
        maxSide: Int,
        task: ConvertTask,
    ): Map<String, Int> {
        // Rejecting an unknown target here means an unsupported request fails before any large
        // image is decoded.
        if (target !in ImageEncoders.targets)
            throw CodedException(
                "ERR_CONVERT_TARGET",
                "Bu çıktı biçimi görseller için desteklenmiyor.",
                null,
            )

        task.check()
        val bitmap = ImageDecode.decode(context, source, maxSide)
        try {
            task.progress(0.4)
            task.check()
            val size = ImageEncoders.write(bitmap, output, target, quality, task)
            task.progress(1.0)
            return mapOf("width" to size.first, "height" to size.second)
        } finally {
            bitmap.recycle()
        }
    }
}
