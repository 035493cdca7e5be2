/*
 * Runs an ExtractAudioTask from the source to the output on the IO dispatcher and suspends until
 * it finishes.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.Exceptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GardenorMediaModule.extractAudioCoroutine(
  sourceUri: String,
  outputUri: String,
) {
  // The context is read before the dispatcher switch, so a lost context throws without any IO
  // work.
  val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  return withContext(Dispatchers.IO) {
    ExtractAudioTask(this@extractAudioCoroutine, reactContext, sourceUri, outputUri).run()
  }
}
