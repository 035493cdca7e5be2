/*
 * Dispatches a bitmap to the encoder for its target format: platform compression for PNG, JPEG and
 * WebP, and the bundled writers for TIFF, GIF, BMP, ICO and PDF. The caller keeps ownership of the
 * bitmap, and temporary flattened copies are freed here.
 */
package com.gardenor.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Encode a decoded bitmap into one of the supported output formats.
 */
internal object ImageEncoders {

    /**
     * ImageConverter checks membership in this set before decoding, so it must match the branches
     * in write.
     */
    val targets = setOf(
        "jpg", "png", "webp", "gif", "bmp", "tiff", "ico", "pdf",
    )

    /** API 30 split the lossy and lossless WebP paths. */
    private fun webpFormat(quality: Int): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On these API levels a quality of 100 selects lossless WebP, and anything lower is
            // lossy.
            if (quality >= 100) Bitmap.CompressFormat.WEBP_LOSSLESS
            else Bitmap.CompressFormat.WEBP_LOSSY
        } else Bitmap.CompressFormat.WEBP

    private fun compress(bitmap: Bitmap, output: File, format: Bitmap.CompressFormat, quality: Int) {
        output.outputStream().buffered().use { stream ->
            if (!bitmap.compress(format, quality.coerceIn(1, 100), stream)) {
                throw IOException("Could not encode image")
            }
        }
    }

    /** JPEG is opaque: flatten alpha over white. */
    fun <T> withWhiteBackground(bitmap: Bitmap, block: (Bitmap) -> T): T {
        // An opaque bitmap is passed through as it is, with no copy.
        if (!bitmap.hasAlpha()) return block(bitmap)
        val flat = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(flat)
            canvas.drawColor(android.graphics.Color.WHITE)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            return block(flat)
        } finally {
            // The flattened copy is recycled as soon as block returns, so block must not keep a
            // reference to it.
            flat.recycle()
        }
    }

    /**
     * Single-frame GIF: quantize the bitmap to a palette (with a transparent
     * entry when the image has transparent pixels) and write one frame.
     */
    private fun writeGif(bitmap: Bitmap, output: File, task: ConvertTask) {
        val rows = BitmapRows(bitmap)
        val quantizer = GifQuantizer()
        // The pixel scan for transparency runs only when the bitmap reports an alpha channel. Its
        // result decides whether the palette reserves a transparent entry.
        val transparent = bitmap.hasAlpha() && quantizer.hasTransparency(rows)
        quantizer.add(rows)
        val palette = quantizer.palette(transparent)
        val indices = quantizer.map(rows, palette, true, task)
        output.outputStream().buffered().use { stream ->
            GifWriter(stream, bitmap.width, bitmap.height, palette, false).run {
                writeFrame(indices, 0)
                finish()
            }
        }
    }

    fun write(
        bitmap: Bitmap,
        output: File,
        target: String,
        quality: Int,
        task: ConvertTask,
    ): Pair<Int, Int> {
        when (target) {
            "png" -> {
                // PNG is lossless, so the quality argument has no effect and a fixed 100 is
                // passed.
                compress(bitmap, output, Bitmap.CompressFormat.PNG, 100)
            }
            "jpg" -> withWhiteBackground(bitmap) {
                compress(it, output, Bitmap.CompressFormat.JPEG, quality)
            }
            "webp" -> compress(bitmap, output, webpFormat(quality), quality)
            "tiff" -> TiffWriter.write(bitmap, output, task)
            "gif" -> writeGif(bitmap, output, task)
            "bmp" -> BmpWriter.write(bitmap, output)
            "ico" -> return IcoWriter.write(bitmap, output)
            "pdf" -> PdfWriter.write(bitmap, output)
            else -> throw CodedException(
                "ERR_CONVERT_TARGET",
                "Bu çıktı biçimi desteklenmiyor.",
                null,
            )
        }
        // Every other format keeps the bitmap's dimensions.
        return bitmap.width to bitmap.height
    }
}

/**
 * Little-endian binary helpers shared by the native encoder writers. For example, writeLe16(0x1234)
 * emits 0x34 and then 0x12, and higher bits are dropped.
 */
internal fun OutputStream.writeLe16(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
}

internal fun OutputStream.writeLe32(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
    write((value shr 16) and 0xFF)
    write((value shr 24) and 0xFF)
}

/** The same writers called with the stream first, as BmpWriter and IcoWriter do. */
@JvmName("writeLe16To")
internal fun writeLe16(out: OutputStream, value: Int) = out.writeLe16(value)

@JvmName("writeLe32To")
internal fun writeLe32(out: OutputStream, value: Int) = out.writeLe32(value)
