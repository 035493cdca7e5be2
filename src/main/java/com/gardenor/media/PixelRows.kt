/*
 * Row-by-row pixel source: dimensions plus a call filling one row into a buffer.
 */
package com.gardenor.media

interface PixelRows {
  val width: Int
  val height: Int

  fun readRow(y: Int, out: IntArray)
}
