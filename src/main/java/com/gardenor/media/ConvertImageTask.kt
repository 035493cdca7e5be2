/*
 * Wraps an image conversion as a function of ConvertTask. Invoke parses both URI strings, wraps
 * the option map in ConvertOptions and returns the map from ConvertEngine.image, which may be
 * null.
 */
package com.gardenor.media

import android.content.Context
import android.net.Uri

/**
 * Converts an image through [ConvertEngine.image] and returns the map it produces.
 */
class ConvertImageTask(
    private val context: Context,
    private val source: String,
    private val destination: String,
    private val target: String,
    private val options: Map<String, Double>
) : (ConvertTask) -> Map<String, Int>? {
    override fun invoke(task: ConvertTask): Map<String, Int>? {
        val input = Uri.parse(source)
        val output = Uri.parse(destination)
        return ConvertEngine.image(context, input, output, target, ConvertOptions(options), task)
    }
}
