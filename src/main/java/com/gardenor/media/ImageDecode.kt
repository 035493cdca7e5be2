/*
 * Turns a content URI into an upright software bitmap whose long edge is at most maxSide. The
 * first bytes pick the decoder: TiffReader, ImageDecoder on Android 9 and later, or BitmapFactory
 * otherwise. The last two subsample during decode and reject images over ImageLimits, and every
 * path ends in fit. All failures become CodedExceptions. scale owns the bitmap it is given and
 * recycles it whenever it returns a different one.
 */
package com.gardenor.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.exception.CodedException
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Decode any image the device can read into a software ARGB_8888 bitmap.
 */
internal object ImageDecode {

    /**
     * Uniform error for anything we can't decode: bad data or a format the
     * device doesn't support — never an opaque crash.
     */
    private fun undecodable(cause: Throwable? = null): CodedException =
        CodedException(
            "ERR_IMAGE_DECODE",
            "Görsel okunamadı veya bu cihaz bu görsel biçimini açamıyor.",
            cause,
        )

    fun decode(context: Context, uri: Uri, maxSide: Int): Bitmap {
        val resolver = context.contentResolver

        // Sniff the first bytes to pick the decoder.
        val magic = ByteArray(8)
        // A null stream or a thrown open fails early. An empty stream makes read return -1, which
        // is clamped to 0 before the TIFF check.
        val read = resolver.openInputStream(uri)?.use { it.read(magic) } ?: throw undecodable()

        val decoded = when {
            // TIFF goes through the bundled reader.
            TiffReader.isTiff(magic, read.coerceAtLeast(0)) ->
                TiffReader.decode(resolver, uri)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                viaImageDecoder(context, uri, maxSide)
            else -> viaBitmapFactory(context, uri, maxSide)
        }
        // The TIFF path is not subsampled, so fit does all of its downsizing.
        return fit(decoded, maxSide)
    }

    /**
     * Finds the largest power of two that keeps the long edge at or above maxSide. For example,
     * width 4000 and maxSide 1000 give 1, then 2 (2000 is at least 1000), then 4 (1000 is at least
     * 1000), and stop at 4 because 500 is below 1000. fit then finishes the exact resize.
     */
    private fun sampleFor(width: Int, height: Int, maxSide: Int): Int {
        if (maxSide <= 0) return 1
        var sample = 1
        while (max(width, height) / (sample * 2) >= maxSide) sample *= 2
        return sample
    }

    private fun viaImageDecoder(context: Context, uri: Uri, maxSide: Int): Bitmap {
        var tooLarge = false
        val decoded = try {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(
                    ColorSpace.Named.SRGB,
                ))
                val width = info.size.width
                val height = info.size.height
                if (ImageLimits.exceeds(width, height)) {
                    // Mark it and decode a tiny sample instead of throwing from
                    // inside the header callback; the tiny bitmap is discarded.
                    tooLarge = true
                    // A 1×1 target keeps the cost of this discarded decode negligible.
                    decoder.setTargetSize(1, 1)
                    return@decodeBitmap
                }
                val sample = sampleFor(width, height, maxSide)
                if (sample > 1) decoder.setTargetSampleSize(sample)
            }
        } catch (error: CodedException) {
            throw error
        } catch (error: IOException) {
            throw undecodable(error)
        }
        // The flag is read only after decodeBitmap returns, so the size check turns into the
        // limits error here, outside the callback.
        if (tooLarge) {
            decoded.recycle()
            throw ImageLimits.tooLarge()
        }
        return decoded
    }

    /** Pre-Android-9: subsample during decode, apply EXIF orientation after. */
    private fun viaBitmapFactory(context: Context, uri: Uri, maxSide: Int): Bitmap {
        val resolver = context.contentResolver
        // This bounds-only pass reads just the header. Each later pass opens a new stream because
        // the previous one has been consumed.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: throw undecodable())
            .use { BitmapFactory.decodeStream(it, null, bounds) }
        // Non-positive dimensions after the bounds pass mean BitmapFactory could not parse the
        // header.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw undecodable()
        if (ImageLimits.exceeds(bounds.outWidth, bounds.outHeight)) throw ImageLimits.tooLarge()

        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxSide)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: throw undecodable()

        // A missing or unreadable EXIF block falls back to the normal orientation instead of
        // failing the decode.
        val orientation = try {
            (resolver.openInputStream(uri) ?: throw undecodable()).use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        } catch (error: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose and transverse combine a quarter turn with a horizontal mirror, and the
            // turns differ by 180 degrees.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        val oriented = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true,
        )
        // createBitmap can hand back the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (oriented !== bitmap) bitmap.recycle()
        return oriented
    }

    /** Bound the long edge to [maxSide] (no limit when it is 0 or less). */
    fun fit(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longEdge = max(bitmap.width, bitmap.height)
        if (maxSide <= 0 || longEdge <= maxSide) return bitmap
        // The ratio is applied to both edges and each result is kept at least 1. For example,
        // 4000×3000 with maxSide 1000 gives a ratio of 0.25 and a size of 1000×750.
        val ratio = maxSide / longEdge.toDouble()
        return scale(
            bitmap,
            (bitmap.width * ratio).roundToInt().coerceAtLeast(1),
            (bitmap.height * ratio).roundToInt().coerceAtLeast(1),
        )
    }

    /**
     * Averaging downscale built from a series of bilinear halvings before the
     * final resize, so extreme reductions keep fine detail instead of
     * aliasing.
     */
    fun scale(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        var current = bitmap
        // Halving continues only while both edges stay at or above their targets. For example,
        // 4000×3000 going to 1000×750 halves to 2000×1500 and then to 1000×750, and stops before
        // 500×375.
        while (current.width / 2 >= width && current.height / 2 >= height) {
            val halved = Bitmap.createScaledBitmap(
                current,
                current.width / 2,
                current.height / 2,
                true,
            )
            if (current !== bitmap) current.recycle()
            current = halved
        }
        // When the halvings land exactly on the target, no final resize is needed and the last
        // halving is returned as it is.
        val scaled = if (current.width == width && current.height == height) current
        else Bitmap.createScaledBitmap(current, width, height, true)
        // Intermediate bitmaps and the input are freed, leaving only the returned bitmap alive.
        if (current !== bitmap && current !== scaled) current.recycle()
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }
}
