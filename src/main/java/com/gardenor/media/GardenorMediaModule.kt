/*
 * Exposes media operations to JavaScript as an Expo module: pulling the AAC audio track out of a
 * video into an .m4a file, converting files, rendering PDF pages and saving a file through the
 * system document picker. runConvert registers a ConvertTask under the caller's task id so that
 * cancelConvert can reach it, and the task reports progress through onConvertProgress events. A
 * cancel that arrives before registration is parked in earlyCancels and applied when the task
 * registers. Audio extraction writes to a temporary file next to the destination, checks that
 * file, then renames it into place under a lock. Failures are turned into CodedException by
 * fileError.
 */
package com.gardenor.media

import android.content.ContentResolver
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.provider.DocumentsContract
import android.system.ErrnoException
import android.system.OsConstants
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

class GardenorMediaModule : Module() {
  /**
   * Assigned in RegisterActivityContracts, so saveDocument can only work after the module
   * definition has registered its contracts.
   */
  private lateinit var saveLauncher: AppContextActivityResultLauncher<SaveOptions, Uri?>
  /**
   * Allows only one picker at a time; saveDocument uses tryLock, so a second save fails at once
   * with ERR_SAVE_BUSY instead of waiting.
   */
  private val saveInProgress = Mutex()
  /**
   * Makes the exists check and the rename in extractAudio one step, so two extractions in this
   * instance cannot both claim the same destination.
   */
  private val outputLock = Any()
  /**
   * Keyed by the task id from JavaScript; registering the same id again replaces the earlier
   * entry.
   */
  private val tasks = ConcurrentHashMap<String, ConvertTask>()
  // Cancellations that arrive before the matching task has been registered.
  private val earlyCancels: MutableSet<String> = ConcurrentHashMap.newKeySet()

  override fun definition() = ModuleDefinition {
    Name("GardenorMedia")
    Events("onConvertProgress")

    RegisterActivityContracts {
      saveLauncher = registerForActivityResult(CreateDocumentContract())
    }

    AsyncFunction("extractAudio").Coroutine { sourceUri: String, outputUri: String ->
      extractAudioCoroutine(sourceUri, outputUri)
    }
    AsyncFunction("convertImage").Coroutine { taskId: String, sourceUri: String, outputUri: String, options: Map<String, Double>, format: String ->
      convertImageCoroutine(arrayOf(sourceUri, outputUri, format, options, taskId))
    }
    AsyncFunction("convertAudio").Coroutine { taskId: String, sourceUri: String, outputUri: String, options: Map<String, Double>, format: String ->
      ConvertRunner(this@GardenorMediaModule).run(arrayOf(sourceUri, outputUri, format, options, taskId))
    }
    AsyncFunction("convertVideo").Coroutine { taskId: String, sourceUri: String, outputUri: String, options: Map<String, Double>, format: String ->
      convertVideoCoroutine(sourceUri, outputUri, format, options, taskId)
    }
    // Runs without a coroutine, so it can arrive before runConvert has put the task in the map; in
    // that case the id is recorded for runConvert to pick up, and the map is read again in case
    // runConvert checked the parked ids before this one was added.
    AsyncFunction("cancelConvert") { taskId: String ->
      val task = tasks[taskId]
      if (task != null) {
        task.cancel()
      } else {
        earlyCancels.add(taskId)
        tasks[taskId]?.let { if (earlyCancels.remove(taskId)) it.cancel() }
      }
      Unit
    }
    AsyncFunction("saveDocument").Coroutine { sourceUri: String, fileName: String, mimeType: String ->
      saveDocumentCoroutine(sourceUri, fileName, mimeType)
    }
    AsyncFunction("renderPdfPage").Coroutine { sourceUri: String, outputUri: String, pageNumber: Int, format: String, maxSide: Int, quality: Int ->
      renderPdfPageCoroutine(sourceUri, outputUri, pageNumber, format, maxSide, quality)
    }
  }

  /**
   * The task is put into the map before earlyCancels is checked. A cancel that lands between those
   * two steps therefore finds either the task or the parked id, and is never lost. The finally
   * removes the entry on success, failure and cancellation alike.
   */
  internal suspend fun <T> runConvert(taskId: String, block: (ConvertTask) -> T): T {
    val task = ConvertTask(taskId) { fraction ->
      sendEvent("onConvertProgress", mapOf("taskId" to taskId, "fraction" to fraction))
    }
    tasks[taskId] = task
    if (earlyCancels.remove(taskId)) {
      task.cancel()
    }
    return try {
      withContext(Dispatchers.IO) { block(task) }
    } finally {
      tasks.remove(taskId)
    }
  }

  internal suspend fun saveDocument(source: Uri, options: SaveOptions): String? {
    val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    val resolver = reactContext.contentResolver ?: throw Exceptions.ReactContextLost()
    if (!saveInProgress.tryLock()) {
      throw CodedException("ERR_SAVE_BUSY", "Kaydetme işlemi zaten açık.", null)
    }
    try {
      // The picker launch has to run on the main thread; a null result means the user dismissed
      // the picker, and JavaScript receives null.
      val uri = withContext(Dispatchers.Main) { saveLauncher.launch(options) }
      if (uri == null) return null
      withContext(Dispatchers.IO) { resolver.copyDocument(source, uri) }
      return uri.toString()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      throw fileError(error, "ERR_SAVE_FAILED", "Dosya kaydedilemedi.")
    } finally {
      // The lock is held through the copy as well, so another save cannot start until this file is
      // written.
      saveInProgress.unlock()
    }
  }

  private fun ContentResolver.copyDocument(source: Uri, uri: Uri) {
    // Opening the same document for reading and for "w" would truncate the source before it is
    // read.
    if (source == uri) {
      throw CodedException("ERR_OUTPUT_EXISTS", "Bu adla bir çıktı zaten var.", null)
    }
    // A null stream from either open becomes an IOException, so every failure path reaches the
    // delete below.
    try {
      openInputStream(source)?.use { input ->
        openOutputStream(uri, "w")?.use { input.copyTo(it) } ?: throw IOException("Destination is unavailable")
      } ?: throw IOException("Source is unavailable")
    } catch (error: Exception) {
      // Remove the partially written destination document.
      runCatching { DocumentsContract.deleteDocument(this, uri) }
      throw error
    }
  }

  internal fun extractAudio(context: Context, source: Uri, uri: Uri) {
    val path = uri.path
    // The source may be a file or content URI, but the output must be a file URI with a path,
    // because MediaMuxer and File work on paths.
    if (source.scheme !in listOf("file", "content") || uri.scheme != "file" || path == null) {
      throw CodedException("ERR_INVALID_MEDIA_URI", "Yerel dosya adresi geçersiz.", null)
    }
    val destination = File(path)
    if (!destination.extension.equals("m4a", true)) {
      throw CodedException("ERR_INVALID_MEDIA_URI", "Çıktı dosyasının uzantısı .m4a olmalı.", null)
    }
    // An early check that avoids doing the work at all; the check is repeated under outputLock
    // because the file may appear meanwhile.
    if (destination.exists()) {
      throw CodedException("ERR_OUTPUT_EXISTS", "Bu adla bir çıktı zaten var.", null)
    }
    val parent = destination.parentFile
      ?: throw CodedException("ERR_INVALID_MEDIA_URI", "Çıktı konumu geçersiz.", null)
    var output: File? = null
    try {
      output = try {
        // The temporary file is created in the destination's own directory, so renameTo moves it
        // within one directory.
        File.createTempFile("gardenor-audio-", ".m4a", parent)
      } catch (error: Exception) {
        throw fileError(error, "ERR_AUDIO_EXTRACTION_FAILED", "Video okunamadı veya ses dosyası oluşturulamadı.")
      }
      try {
        muxAudio(context, source, output)
        verifyAudio(output)
        synchronized(outputLock) {
          if (destination.exists()) {
            throw CodedException("ERR_OUTPUT_EXISTS", "Bu adla bir çıktı zaten var.", null)
          }
          if (!output.renameTo(destination)) throw IOException("Could not move the audio output")
        }
      } catch (error: Exception) {
        throw fileError(error, "ERR_AUDIO_EXTRACTION_FAILED", "Video okunamadı veya ses dosyası oluşturulamadı.")
      }
    } finally {
      // Runs on every path. After a successful rename nothing remains at the temporary path, so
      // this removes only leftovers from failures.
      output?.delete()
    }
  }

  private fun muxAudio(context: Context, source: Uri, output: File) {
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(context, source, null)
      // All audio tracks are collected first so that "no audio" (ERR_NO_AUDIO_TRACK) can be told
      // apart from "audio, but not AAC" (ERR_UNSUPPORTED_AUDIO).
      val audioTracks = (0 until extractor.trackCount).filter {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      }
      if (audioTracks.isEmpty()) {
        throw CodedException("ERR_NO_AUDIO_TRACK", "Videoda bir ses parçası bulunamadı.", null)
      }
      val track = audioTracks.firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == "audio/mp4a-latm"
      } ?: throw CodedException("ERR_UNSUPPORTED_AUDIO", "Android’de AAC ses izine sahip videolar desteklenir.", null)

      extractor.selectTrack(track)
      val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      try {
        val newTrack = muxer.addTrack(extractor.getTrackFormat(track))
        muxer.start()
        writeAudioSamples(extractor, muxer, newTrack)
        muxer.stop()
      } catch (error: Exception) {
        runCatching { muxer.release() }
        throw error
      }
      muxer.release()
    } finally {
      extractor.release()
    }
  }

  private fun writeAudioSamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int) {
    // Each sample must fit in this 1 MiB direct buffer; a size outside 1..capacity is treated as
    // an error.
    val buffer = ByteBuffer.allocateDirect(1_048_576)
    val info = MediaCodec.BufferInfo()
    // A negative index means the selected track yields no sample at all.
    if (extractor.sampleTrackIndex < 0) {
      throw CodedException("ERR_NO_AUDIO_TRACK", "Videonun ses parçası boş.", null)
    }
    // Timestamps are rebased so that output starts at zero. For example, samples at 40000 and
    // 63220 µs are written at 0 and 23220 µs.
    val startTime = extractor.sampleTime
    while (true) {
      val flags = extractor.sampleFlags
      if (flags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0 ||
        flags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED != 0
      ) {
        throw CodedException("ERR_UNSUPPORTED_AUDIO", "Korunan veya parçalı AAC ses izleri desteklenmiyor.", null)
      }
      buffer.clear()
      val size = extractor.readSampleData(buffer, 0)
      if (size <= 0 || size > buffer.capacity()) throw IOException("Invalid AAC sample size")
      // The extractor's sync flag is carried over as the muxer's key-frame flag; all other samples
      // get no flags.
      info.set(0, size, extractor.sampleTime - startTime, if (flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
      muxer.writeSampleData(track, buffer, info)
      // advance() returns false once the track is exhausted, which ends the copy after the last
      // sample is written.
      if (!extractor.advance()) break
    }
  }

  /**
   * Reopens the finished file and requires exactly one AAC track with at least one readable sample
   * before the file may replace the destination.
   */
  private fun verifyAudio(output: File) {
    val check = MediaExtractor()
    try {
      check.setDataSource(output.path)
      if (check.trackCount != 1 || check.getTrackFormat(0).getString(MediaFormat.KEY_MIME) != "audio/mp4a-latm") {
        throw IOException("Expected a single AAC audio track")
      }
      check.selectTrack(0)
      if (check.sampleTime < 0) throw IOException("Exported audio has no samples")
    } finally {
      check.release()
    }
  }

  /**
   * A CodedException passes through unchanged, so specific codes such as ERR_OUTPUT_EXISTS
   * survive. Otherwise the whole cause chain is scanned for a full disk. For example, an
   * IOException caused by an ErrnoException with ENOSPC becomes ERR_NO_SPACE, while any other
   * error gets the caller's default code and message.
   */
  internal fun fileError(error: Exception, defaultCode: String, defaultMessage: String): CodedException {
    if (error is CodedException) return error
    val full = generateSequence<Throwable>(error) { it.cause }.any { throwable ->
      (throwable is ErrnoException &&
        throwable.errno == OsConstants.ENOSPC) ||
        throwable.message?.contains("ENOSPC", ignoreCase = true) == true ||
        throwable.message?.contains("No space left", ignoreCase = true) == true
    }
    return if (full) {
      CodedException("ERR_NO_SPACE", "Cihazda yeterli alan yok.", error)
    } else {
      CodedException(defaultCode, defaultMessage, error)
    }
  }
}
