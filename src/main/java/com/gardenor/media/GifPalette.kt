/*
 * Pairs a GIF frame's RGB palette bytes with a transparency flag that sets a derived offset.
 */
package com.gardenor.media

/**
 * RGB palette bytes for GIF frames; [offset] is 1 when [transparent] is set,
 * otherwise 0.
 */
class GifPalette(val rgb: ByteArray, val transparent: Boolean) {
    val offset: Int get() = if (transparent) 1 else 0
}
