/*
 * Unpacks a positional argument array and starts an audio conversion through the module's
 * runConvert under the given task id.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.Exceptions

/**
 * Audio conversion coroutine body. Arguments arrive in order:
 * source, destination, target, options, task id.
 */
class ConvertRunner(private val module: GardenorMediaModule) {
    suspend fun run(args: Array<Any?>) {
        val source = args[0] as String
        val destination = args[1] as String
        val target = args[2] as String
        // Each cast throws if an argument has another type. The Map cast checks only that the
        // value is a Map, not the types of its entries.
        val options = args[3] as Map<String, Double>
        val taskId = args[4] as String
        val context = module.appContext.reactContext ?: throw Exceptions.ReactContextLost()
        module.runConvert(taskId, ConvertAudioTask(context, source, destination, target, options))
    }
}
