/*
 * Writes a Windows icon file holding five PNG renderings of one bitmap, at 256, 64, 48, 32 and 16
 * pixels. write renders every size into memory first. It then writes the header, the directory
 * entries (whose offsets follow from the PNG lengths) and the PNG bytes in the same order.
 * renderPng fits the source into a fresh square ARGB bitmap by repeated halving followed by one
 * filtered draw.
 */
package com.gardenor.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * Multi-resolution Windows `.ico` writer storing PNG images only.
 *
 * The directory layout:
 *
 * ```
 * ICONDIR        : reserved=0 (uint16), type=1 (uint16), count=N (uint16)
 * ICONDIRENTRY[N]: width, height, colorCount, reserved, planes(=1), bitCount(=32),
 *                  bytesInRes (uint32), imageOffset (uint32)
 * Image data     : PNG bitstream(s) — one per size
 * ```
 *
 * The source image is scaled to fit each square size, keeping its aspect ratio, and centred. The
 * PNGs are concatenated end-to-end after the directory entries, and the file is emitted through
 * one sequential buffered FileOutputStream.
 */
object IcoWriter {
    /** Sizes emitted, largest first. */
    private val SIZES = intArrayOf(256, 64, 48, 32, 16)

    fun write(bitmap: Bitmap, output: File): Pair<Int, Int> {
        // All PNGs are built before the file is opened, so a rendering or encoding failure throws
        // before the output file is created or truncated.
        val images = SIZES.map { size -> size to renderPng(bitmap, size) }
        FileOutputStream(output).buffered().use { out ->
            // ICONDIR
            writeLe16(out, 0); writeLe16(out, 1); writeLe16(out, images.size)
            // Offsets depend only on the PNG lengths, so the whole directory can be written
            // before any image data.
            var offset = 6 + images.size * 16
            // The first image starts after the 6-byte header and five 16-byte entries, at 86. Each
            // later offset adds the previous PNG's length.
            for ((size, png) in images) {
                // 256 is stored as 0 because a byte field cannot hold 256.
                out.write(if (size >= 256) 0 else size)
                out.write(if (size >= 256) 0 else size)
                out.write(0)          // colour count = 0 → 24/32-bit
                out.write(0)          // reserved
                writeLe16(out, 1)     // colour planes
                writeLe16(out, 32)    // bits per pixel
                writeLe32(out, png.size)
                writeLe32(out, offset)
                offset += png.size
            }
            for ((_, png) in images) out.write(png)
        }
        // Always 256 to 256, the largest size written, whatever the source dimensions.
        return 256 to 256
    }

    private fun renderPng(src: Bitmap, size: Int): ByteArray {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        try {
            // A 1000×500 source at size 16 gives scale 0.016, a 16×8 image, dx 0 and dy 4, so the
            // image is centred vertically.
            val scale = size.toFloat() / maxOf(src.width, src.height)
            // maxOf(1, …) keeps a very thin source at least one pixel wide or high.
            val w = maxOf(1, (src.width * scale).roundToInt())
            val h = maxOf(1, (src.height * scale).roundToInt())
            val dx = (size - w) / 2
            val dy = (size - h) / 2
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            // A single filtered draw from a large source to a 16-pixel icon skips the input rows it
            // never samples. Shrink stepwise by halving so the last step is smaller than two output
            // pixels; every source pixel then contributes and the bilinear finish is an average
            // rather than a pick.
            var current = src
            // Continuing the example, halving goes 1000×500 → 500×250 → 250×125 → 125×62 → 62×31 →
            // 31×15. It stops there because 31 / 2 is below 16, and the final draw shrinks 31×15
            // to 16×8.
            while (current.width / 2 >= w && current.height / 2 >= h) {
                val halved = Bitmap.createScaledBitmap(current, current.width / 2, current.height / 2, true)
                // Intermediate bitmaps are recycled as soon as they are replaced; the caller's
                // source is never recycled.
                if (current !== src) current.recycle()
                current = halved
            }
            Canvas(out).drawBitmap(current, null, Rect(dx, dy, dx + w, dy + h), paint)
            if (current !== src) current.recycle()
            val baos = ByteArrayOutputStream()
            // PNG is lossless and ignores the quality value. A false result means encoding failed.
            if (!out.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                throw IOException("Could not encode icon")
            }
            return baos.toByteArray()
        } finally {
            // The canvas bitmap is recycled on every path, including failure, after toByteArray
            // has already copied the PNG bytes out.
            out.recycle()
        }
    }
}
