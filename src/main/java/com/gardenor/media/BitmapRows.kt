/*
 * Lets PixelRows consumers read a Bitmap one row at a time.
 */
package com.gardenor.media

import android.graphics.Bitmap

/**
 * Bellekteki bir Bitmap'i piksel-satır kaynağı olarak sunar. ARGB satırı getirir.
 */
class BitmapRows(private val bitmap: Bitmap) : PixelRows {
  override val width: Int
    get() = bitmap.width
  override val height: Int
    get() = bitmap.height

  override fun readRow(y: Int, out: IntArray) {
    // out needs at least width slots, and y must lie in 0 until height.
    bitmap.getPixels(out, 0, width, 0, y, width, 1)
  }
}
