/*
 * Routes image, audio and video conversions to their converters, each wrapped by guarded. guarded
 * checks the source and resolves the output file with the target extension. On any failure it
 * deletes the partial output and rethrows through convertFailure, using a code and message for
 * each kind of media.
 */
package com.gardenor.media

import android.content.Context
import android.net.Uri

import expo.modules.kotlin.exception.CodedException

import java.io.File

/**
 * Görsel, ses ve video dönüştürme işlerinin giriş noktası.
 */
object ConvertEngine {
  /**
   * Kaynağı denetler ve hedef dosyayı hazırlar; hata olursa yarım kalan
   * çıktıyı siler ve hatayı çevirir.
   */
  private inline fun <T> guarded(
    source: Uri,
    destination: Uri,
    extension: String,
    code: String,
    fallbackMessage: String,
    block: (File) -> T
  ): T {
    // The source is checked first; if it throws, no output has been resolved and nothing is
    // deleted.
    ConvertFiles.requireSource(source)
    val output = ConvertFiles.destination(destination, extension)
    return try {
      block(output)
    } catch (error: Throwable) {
      // A failed delete is ignored, so the original error is the one reported, not the cleanup
      // error.
      runCatching { output.delete() }
      throw convertFailure(error, code, fallbackMessage)
    }
  }

  /**
   * Quality defaults to 90 and is clamped to 1..100, so 0 becomes 1 and 150 becomes 100; a
   * negative maxSide becomes 0.
   */
  fun image(
    context: Context,
    source: Uri,
    destination: Uri,
    target: String,
    options: ConvertOptions,
    task: ConvertTask
  ): Map<String, Int> =
    guarded(source, destination, target, "ERR_IMAGE_CONVERT", "Görsel dönüştürülemedi.") { output ->
      ImageConverter.convert(
        context, source, output, target,
        quality = options.int("quality", 90).coerceIn(1, 100),
        maxSide = options.int("maxSide", 0).coerceAtLeast(0),
        task
      )
    }

  /**
   * Audio options are passed unchanged to AudioConverter.
   */
  fun audio(
    context: Context,
    source: Uri,
    destination: Uri,
    target: String,
    options: ConvertOptions,
    task: ConvertTask
  ): Unit =
    guarded(source, destination, target, "ERR_AUDIO_CONVERT", "Ses dönüştürülemedi.") { output ->
      AudioConverter.convert(context, source, output, target, options, task)
    }

  /**
   * mp4 and webm go to VideoTranscoder, with webm chosen by the target name and resolution used as
   * the maximum edge. gif goes to VideoGif. Any other target throws ERR_CONVERT_TARGET, which
   * guarded catches like any other failure.
   */
  fun video(
    context: Context,
    source: Uri,
    destination: Uri,
    target: String,
    options: ConvertOptions,
    task: ConvertTask
  ): Unit =
    guarded(source, destination, target, "ERR_VIDEO_CONVERT", "Video dönüştürülemedi.") { output ->
      when (target) {
        "mp4", "webm" ->
          VideoTranscoder.transcode(
            context, source, output,
            webm = target == "webm",
            resolution = options.int("resolution", 0),
            startUs = options.trimStartUs, endUs = options.trimEndUs, task
          )
        "gif" -> VideoGif.convert(context, source, output, options, task)
        else -> throw CodedException("ERR_CONVERT_TARGET", "Bu çıktı biçimi video için desteklenmiyor.", null)
      }
    }
}
