/*
 * Unpacks a five-element argument array into a ConvertBlock and runs it on the IO dispatcher
 * inside a session keyed by the id, so the session always closes, even on failure.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.Exceptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GardenorMediaModule.convertCoroutine(
  arguments: Array<out Any?>
): Any? {
  @Suppress("UNCHECKED_CAST")
  val (type, source, target, options, id) = arguments as Array<Any?>
  val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  val block = ConvertBlock(
    context, type as String, source as String, target as String, options as Map<String, Any?>
  )
  return runConvert(id as String, block)
}

// Dönüştürme bloğunu oturumun görevi ile arka plan iş parçacığında çalıştırır.
internal suspend fun GardenorMediaModule.runConvert(
  id: String,
  block: ConvertTask.() -> Any?
): Any? {
  val task = beginSession(id)
  return try {
    withContext(Dispatchers.IO) { task.block() }
  } finally {
    // This runs after a throw or cancellation too, so every beginSession is paired with
    // endSession.
    endSession(id)
  }
}
