/*
 * Acts as a function of ConvertTask that parses both URI strings, wraps the options in
 * ConvertOptions and runs ConvertEngine.audio.
 */
package com.gardenor.media

import android.content.Context
import android.net.Uri

class ConvertAudioTask(
    private val context: Context,
    private val source: String,
    private val destination: String,
    private val target: String,
    private val options: Map<String, Double>
) : (ConvertTask) -> Unit {
    override fun invoke(task: ConvertTask) {
        val input = Uri.parse(source)
        val output = Uri.parse(destination)
        ConvertEngine.audio(context, input, output, target, ConvertOptions(options), task)
    }
}
