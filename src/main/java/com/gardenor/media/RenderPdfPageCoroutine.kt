/*
 * Takes the app's ContentResolver and runs a RenderPdfPageTask with it on the IO dispatcher; the
 * arguments arrive as source, output, page number, format, maxSide and quality.
 */
package com.gardenor.media

import android.content.ContentResolver

import expo.modules.kotlin.exception.Exceptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GardenorMediaModule.renderPdfPageCoroutine(
  sourceUri: String,
  outputUri: String,
  pageNumber: Int,
  format: String,
  maxSide: Int,
  quality: Int,
): Map<String, Int> {
  // A missing React context throws ReactContextLost before anything is dispatched.
  val contentResolver: ContentResolver =
    appContext.reactContext?.contentResolver
      ?: throw Exceptions.ReactContextLost()
  return withContext(Dispatchers.IO) {
    RenderPdfPageTask(
      contentResolver,
      sourceUri,
      outputUri,
      pageNumber,
      format,
      maxSide,
      quality,
      this@renderPdfPageCoroutine,
    ).run()
  }
}
