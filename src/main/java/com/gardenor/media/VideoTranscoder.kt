/*
 * Transcodes a video on Android to H.264/AAC or, with a custom muxer, to VP8/Opus WebM, optionally
 * trimmed and downscaled, and blocks the calling thread until the export ends. The inputs are
 * validated against the probed source first. A media3 Transformer is then built and started on the
 * main looper, while a repeating main-thread runnable reports progress to the task. Completion,
 * error, a failed start or cancellation each mark the shared finished flag and open one latch. The
 * caller waits on that latch, stops polling on the main thread, then rethrows any recorded failure
 * as a coded error.
 */
package com.gardenor.media

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal object VideoTranscoder {
  fun transcode(
    context: Context,
    source: Uri,
    output: File,
    webm: Boolean,
    resolution: Int,
    startUs: Long,
    endUs: Long,
    task: ConvertTask
  ) {
    // WebM output is refused below Android 10 before any work starts.
    if (webm && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      throw CodedException("ERR_UNSUPPORTED_TARGET", "WebM çıktısı için Android 10 veya üstü gerekir.", null)
    }
    val info = VideoProbe.read(context, source)
    // A duration of 0 skips this check, so an unknown length never rejects a start time.
    if (startUs > 0 && info.durationUs > 0 && startUs >= info.durationUs) {
      throw CodedException("ERR_TRIM_RANGE", "Kırpma başlangıcı videonun süresinin içinde olmalı.", null)
    }
    // An end of 0 or less means "to the end"; for example, start 5_000_000 with end 3_000_000 is
    // rejected.
    if (endUs > 0 && endUs <= startUs) {
      throw CodedException("ERR_TRIM_RANGE", "Kırpma bitişi başlangıçtan sonra olmalı.", null)
    }

    // Transformer ana iş parçacığında çalışır; çağıran iş parçacığı latch üzerinden sonucu bekler.
    val latch = CountDownLatch(1)
    // The main-looper handler serialises every Transformer call, the poll, the cancel hook and
    // stop() on one thread.
    val handler = Handler(Looper.getMainLooper())
    val failure = AtomicReference<Throwable?>(null)
    val transformerRef = AtomicReference<Transformer?>(null)
    val finished = AtomicBoolean(false)

    // The start position is always set, so a start of 0 clips nothing; the end is set only when
    // positive.
    val clipping = MediaItem.ClippingConfiguration.Builder().setStartPositionUs(startUs).apply {
      if (endUs > 0) setEndPositionUs(endUs)
    }.build()

    val item = EditedMediaItem.Builder(
      MediaItem.Builder().setUri(source).setClippingConfiguration(clipping).build()
    ).setEffects(
      Effects(
        emptyList(),
        buildList {
          // Yalnızca küçültme: kısa kenar hedeften büyükse ona indirilir, asla büyütülmez.
          if (resolution > 0 && minOf(info.width, info.height) > resolution) {
            // A 1920x1080 source with resolution 720 has short side 1080 > 720 and is scaled to
            // 720; a 640x480 source is left as is.
            add(Presentation.createForShortSide(resolution))
          }
        }
      )
    ).build()

    val holder = ProgressHolder()
    // Re-posts itself every 300 ms until finished is set or no transformer exists, so it dies on
    // its own after the export ends.
    val poll = object : Runnable {
      override fun run() {
        val running = transformerRef.get()
        if (running == null || finished.get()) return
        if (running.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
          // The holder reports a percentage, so 45 becomes 0.45.
          task.progress(holder.progress / 100.0)
        }
        handler.postDelayed(this, 300)
      }
    }

    // Runs on the main thread so that removing the poll cannot race with a poll already running
    // there.
    fun stop(done: CountDownLatch) {
      finished.set(true)
      handler.removeCallbacks(poll)
      done.countDown()
    }

    task.setCancelHook {
      handler.post {
        // The compare-and-set makes cancel() run at most once and never after completion or an
        // error has set finished.
        if (finished.compareAndSet(false, true)) {
          runCatching { transformerRef.get()?.cancel() }
        }
        // The latch is opened even when finished was already set, so the waiting thread always
        // wakes.
        latch.countDown()
      }
    }

    handler.post {
      // A cancel that ran before this block leaves finished set, so no transformer is built.
      if (finished.get()) return@post
      try {
        val transformer = Transformer.Builder(context)
          .setVideoMimeType(if (webm) MimeTypes.VIDEO_VP8 else MimeTypes.VIDEO_H264)
          .setAudioMimeType(if (webm) MimeTypes.AUDIO_OPUS else MimeTypes.AUDIO_AAC)
          .addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
              finished.set(true)
              latch.countDown()
            }

            override fun onError(
              composition: Composition,
              exportResult: ExportResult,
              exportException: ExportException
            ) {
              finished.set(true)
              failure.set(exportException)
              latch.countDown()
            }
          }).apply {
            if (webm) setMuxerFactory(WebmMuxer.Factory())
          }
          .build()
        transformerRef.set(transformer)
        transformer.start(item, output.path)
        // The first poll is scheduled only after start(), so getProgress always sees a started
        // transformer.
        handler.postDelayed(poll, 300)
      } catch (error: Throwable) {
        // Başlatma hatası da bekleyen iş parçacığına iletilir.
        finished.set(true)
        failure.set(error)
        latch.countDown()
      }
    }

    // Tamamlanma, hata ya da iptal latch'i açana kadar bekle; beklerken gelen istisnada ilerleme
    // yoklaması durdurulur ve istisna yeniden fırlatılır.
    try {
      // Waits in 500 ms slices; an interruption of the waiting thread lands in the catch below.
      while (!latch.await(500, TimeUnit.MILLISECONDS)) Unit
    } catch (error: Throwable) {
      task.setCancelHook(null)
      val done = CountDownLatch(1)
      handler.post {
        // A running export is cancelled too, so it writes nothing after the caller gets the error.
        if (finished.compareAndSet(false, true)) runCatching { transformerRef.get()?.cancel() }
        stop(done)
      }
      // The two-second limit keeps the caller from hanging when the main looper is busy.
      done.await(2, TimeUnit.SECONDS)
      throw error
    }
    task.setCancelHook(null)
    val sink = CountDownLatch(1)
    handler.post { stop(sink) }
    sink.await(2, TimeUnit.SECONDS)
    // Runs before the recorded failure is checked, so its outcome takes precedence over an export
    // error.
    task.check()
    failure.get()?.let { throw describe(it) }
    task.progress(1.0)
  }

  // Dışa aktarma hata koduna göre kullanıcıya gösterilecek mesajı seçer.
  private fun describe(error: Throwable): Throwable {
    // Coded errors, such as those from a failed start, pass through unchanged.
    if (error is CodedException) return error
    val formatError = error as? ExportException
    // Errors that are not ExportException have a null code and get the generic message.
    val message = when (formatError?.errorCode) {
      ExportException.ERROR_CODE_DECODER_INIT_FAILED,
      ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "Bu videonun biçimi cihazda çözülemiyor."
      ExportException.ERROR_CODE_ENCODER_INIT_FAILED,
      ExportException.ERROR_CODE_ENCODING_FORMAT_UNSUPPORTED ->
        "Bu cihaz seçilen video biçimini kodlayamıyor."
      else -> "Video dönüştürülemedi."
    }
    return convertFailure(error, "ERR_VIDEO_CONVERT", message)
  }
}
