/*
 * Size ceilings checked against image headers before full decoding.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.CodedException

/** Total-area and edge guards for decoded images. */
internal object ImageLimits {
    const val MAX_PIXELS = 25_000_000L
    const val MAX_EDGE = 8192

    fun tooLarge(): CodedException =
        CodedException(
            "ERR_IMAGE_TOO_LARGE",
            "Görsel çok büyük. En fazla 8192 piksel kenar ve 25 megapiksel desteklenir.",
            null,
        )

    /**
     * The area is multiplied as a Long, so large edges cannot overflow Int. For example, 6000×5000
     * has both edges within the limit but its area of 30 million is over, and 8192×8192 also fails
     * on area.
     */
    fun exceeds(width: Int, height: Int): Boolean =
        width > MAX_EDGE || height > MAX_EDGE || width.toLong() * height > MAX_PIXELS
}
