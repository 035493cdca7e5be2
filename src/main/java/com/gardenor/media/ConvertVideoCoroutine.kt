/*
 * Starts a convert job under jobId, setting up each task with the React context, paths, format and
 * options.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.Exceptions

internal suspend fun GardenorMediaModule.convertVideoCoroutine(
  source: String,
  destination: String,
  format: String,
  options: Map<String, Double>,
  jobId: String,
) {
  // Throws ReactContextLost before any job is started.
  val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  runConvert(jobId) { task ->
    ConvertVideoTask(reactContext, source, destination, format, options)(task)
  }
}
