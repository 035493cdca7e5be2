/*
 * Unpacks a five-element argument array into a ConvertImageTask and runs it through the module's
 * runConvert under the id, which removes the task again even on failure.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.Exceptions

@Suppress("UNCHECKED_CAST")
internal suspend fun GardenorMediaModule.convertImageCoroutine(
  arguments: Array<out Any?>
): Any? {
  val (source, destination, target, options, taskId) = arguments
  val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  val block = ConvertImageTask(
    context, source as String, destination as String, target as String, options as Map<String, Double>
  )
  return runConvert(taskId as String, block)
}
