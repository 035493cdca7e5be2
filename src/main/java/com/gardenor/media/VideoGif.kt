/*
 * Turns the trimmed span of a video into a looping animated GIF, taking frames at a fixed rate
 * through MediaMetadataRetriever. The short side is scaled down to the resolution option when it
 * is larger. All frames share one palette: a first pass adds every frame to the GifQuantizer, then
 * a second pass fetches each frame again, maps it with dithering and writes it, so only one frame
 * is held at a time. Progress runs across both passes.
 */
package com.gardenor.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.File
import kotlin.math.roundToInt

internal object VideoGif {
  private const val FRAMES_PER_SECOND = 10

  fun convert(context: Context, source: Uri, output: File, options: ConvertOptions, task: ConvertTask) {
    val info = VideoProbe.read(context, source)
    val startUs = options.trimStartUs
    val endUs = options.trimEndUs
    if (startUs > 0 && info.durationUs > 0 && startUs >= info.durationUs) {
      throw CodedException("ERR_TRIM_RANGE", "Kırpma başlangıcı videonun süresinin içinde olmalı.", null)
    }
    if (endUs > 0 && endUs <= startUs) {
      throw CodedException("ERR_TRIM_RANGE", "Kırpma bitişi başlangıçtan sonra olmalı.", null)
    }
    val end = if (endUs > 0 && (info.durationUs == 0L || endUs < info.durationUs)) endUs else info.durationUs
    val stepUs = 1_000_000L / FRAMES_PER_SECOND
    // Frames at start, start + step, ... before the end; at least one when the end is unknown.
    val count = ((end - startUs + stepUs - 1) / stepUs).toInt().coerceAtLeast(1)
    val resolution = options.int("resolution", 0)
    val shortSide = minOf(info.width, info.height)
    val ratio = if (resolution > 0 && shortSide > resolution) resolution.toDouble() / shortSide else 1.0
    val width = (info.width * ratio).roundToInt().coerceAtLeast(1)
    val height = (info.height * ratio).roundToInt().coerceAtLeast(1)

    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(context, source)
      fun frame(index: Int) = ImageDecode.scale(
        retriever.getFrameAtTime(startUs + index * stepUs, MediaMetadataRetriever.OPTION_CLOSEST)
          ?: throw CodedException("ERR_VIDEO_DECODE", "Videodan kare alınamadı.", null),
        width, height,
      )

      val quantizer = GifQuantizer()
      for (index in 0 until count) {
        task.check()
        val bitmap = frame(index)
        try {
          quantizer.add(BitmapRows(bitmap))
        } finally {
          bitmap.recycle()
        }
        task.progress(0.5 * (index + 1) / count)
      }
      val palette = quantizer.palette(false)
      output.outputStream().buffered().use { stream ->
        val writer = GifWriter(stream, width, height, palette, true)
        for (index in 0 until count) {
          task.check()
          val bitmap = frame(index)
          val indices = try {
            quantizer.map(BitmapRows(bitmap), palette, true, task)
          } finally {
            bitmap.recycle()
          }
          writer.writeFrame(indices, 100 / FRAMES_PER_SECOND)
          task.progress(0.5 + 0.5 * (index + 1) / count)
        }
        writer.finish()
      }
    } finally {
      retriever.release()
    }
  }
}
