/*
 * Turns the two URI strings into Uri values and passes them, with the context, to the module's
 * audio extraction.
 */
package com.gardenor.media

import android.content.Context
import android.net.Uri

/**
 * Parses the source and destination URIs and hands them to
 * [GardenorMediaModule.extractAudio].
 */
class ExtractAudioTask(
    private val module: GardenorMediaModule,
    private val context: Context,
    private val sourceUri: String,
    private val destinationUri: String
) {
    fun run() {
        val input = Uri.parse(sourceUri)
        val output = Uri.parse(destinationUri)
        module.extractAudio(context, input, output)
    }
}
