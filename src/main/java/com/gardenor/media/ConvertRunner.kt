/*
 * Unpacks a positional argument array and starts an audio conversion through the module's
 * runConvert, tagged with the given media type.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.Exceptions

/**
 * Audio conversion coroutine body. Arguments arrive in order:
 * source, destination, target, options, media type.
 */
class ConvertRunner(private val module: GardenorMediaModule) {
    suspend fun run(args: Array<Any?>) {
        val source = args[0] as String
        val destination = args[1] as String
        val target = args[2] as String
        // Each cast throws if an argument has another type. The Map cast checks only that the
        // value is a Map, not the types of its entries.
        val options = args[3] as Map<String, Double>
        val mediaType = args[4] as String
        val context = module.appContext.reactContext ?: throw Exceptions.ReactContextLost()
        val task: (com.gardenor.media.ConvertTask) -> kotlin.Unit =
            ConvertAudioTask(context, source, destination, target, options)
        module.runConvert(mediaType, task)
    }
}
