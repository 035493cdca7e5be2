/*
 * Takes the app's ContentResolver and passes it, with media type, URIs, mode, offset and size, to
 * processWithContentResolver on the IO dispatcher.
 */
package com.gardenor.media

import android.content.ContentResolver

import expo.modules.kotlin.exception.Exceptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GardenorMediaModule.contentResolverCoroutine32(
  mediaType: String,
  sourceUri: String,
  mode: Int,
  dstUri: String,
  offset: Int,
  size: Int,
): Nothing? {
  // A missing React context throws ReactContextLost before anything is dispatched.
  val contentResolver: ContentResolver =
    appContext.reactContext?.contentResolver
      ?: throw Exceptions.ReactContextLost()
  return withContext(Dispatchers.IO) {
    processWithContentResolver(
      contentResolver,
      mediaType,
      sourceUri,
      mode,
      dstUri,
      offset,
      size,
    )
  }
}
