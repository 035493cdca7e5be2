/*
 * Stand-ins for the device's media pieces, as Robolectric shadows (registered in
 * robolectric.properties): Robolectric's own MediaMuxer writes bare bytes, its MediaExtractor
 * serves only registered data with every sample time 0, and its MediaMetadataRetriever only
 * registered frames. These read and write files through MediaContainer; video samples are PNG
 * images, decoded for getFrameAtTime.
 */
package gardenor.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Writes the stand-in container: the track formats at start, then each sample as it comes. */
@Implements(MediaMuxer::class)
class DeviceMediaMuxer {
  private lateinit var zip: ZipOutputStream
  private val formats = mutableListOf<MediaFormat>()
  private var started = false
  private var closed = false
  private var count = 0

  @Implementation
  protected fun __constructor__(path: String, format: Int) {
    zip = ZipOutputStream(FileOutputStream(path).buffered())
  }

  @Implementation
  protected fun addTrack(format: MediaFormat): Int {
    check(!started) { "Muxer already started" }
    formats += format
    return formats.size - 1
  }

  @Implementation
  protected fun start() {
    check(!started && formats.isNotEmpty()) { "Muxer cannot start" }
    started = true
    zip.putNextEntry(ZipEntry("tracks"))
    zip.write(formats.joinToString("\n") { MediaContainer.encode(it) }.toByteArray())
    zip.closeEntry()
  }

  @Implementation
  protected fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    check(started && !closed) { "Muxer is not started" }
    require(trackIndex in formats.indices) { "Invalid track $trackIndex" }
    val bytes = ByteArray(info.size)
    buffer.duplicate().apply { position(info.offset) }.get(bytes)
    val flags = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME
    zip.putNextEntry(ZipEntry("$trackIndex-${info.presentationTimeUs}-$flags-${count++}"))
    zip.write(bytes)
    zip.closeEntry()
  }

  @Implementation
  protected fun stop() {
    check(started && !closed) { "Muxer is not started" }
    closed = true
    zip.close()
  }

  @Implementation
  protected fun release() {
    if (!closed && ::zip.isInitialized) runCatching { zip.close() }
    closed = true
  }
}

/** Reads the stand-in container and WAV files; samples of the selected tracks come in time order. */
@Implements(MediaExtractor::class)
class DeviceMediaExtractor {
  private var container = MediaContainer(emptyList(), emptyList())
  private val selected = mutableSetOf<Int>()
  private var cursor = 0

  private val current get() = container.samples.getOrNull(cursor)

  private fun skip(from: Int): Int {
    var index = from
    while (index < container.samples.size && container.samples[index].track !in selected) index++
    return index
  }

  @Implementation
  protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
    container = MediaContainer.open(context, uri)
  }

  @Implementation
  protected fun setDataSource(path: String) {
    container = MediaContainer.read(File(path).readBytes())
  }

  @Implementation
  protected fun getTrackCount() = container.formats.size

  @Implementation
  protected fun getTrackFormat(index: Int) = MediaFormat(container.formats[index])

  @Implementation
  protected fun selectTrack(index: Int) {
    require(index in container.formats.indices) { "Invalid track $index" }
    selected += index
    cursor = skip(0)
  }

  @Implementation
  protected fun unselectTrack(index: Int) {
    selected -= index
    cursor = skip(cursor)
  }

  @Implementation
  protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
    val sample = current ?: return -1
    buffer.clear()
    buffer.position(offset)
    buffer.put(sample.data)
    buffer.limit(offset + sample.data.size)
    buffer.position(offset)
    return sample.data.size
  }

  @Implementation
  protected fun getSampleTime() = current?.timeUs ?: -1L

  @Implementation
  protected fun getSampleFlags() = current?.flags ?: 0

  @Implementation
  protected fun getSampleTrackIndex() = current?.track ?: -1

  @Implementation
  protected fun advance(): Boolean {
    if (current == null) return false
    cursor = skip(cursor + 1)
    return current != null
  }

  /** Moves to the latest sync sample at or before timeUs of each selected track, whatever the mode. */
  @Implementation
  protected fun seekTo(timeUs: Long, mode: Int) {
    val samples = container.samples
    cursor = skip(
      selected.minOfOrNull { track ->
        samples.indexOfLast { it.track == track && it.timeUs <= timeUs && it.flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0 }
          .coerceAtLeast(0)
      } ?: samples.size,
    )
  }
}

/** Reads duration and video size from the stand-in container, and its frames as bitmaps. */
@Implements(MediaMetadataRetriever::class)
class DeviceMetadataRetriever {
  private var container = MediaContainer(emptyList(), emptyList())

  private val video get() = container.formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }

  @Implementation
  protected fun setDataSource(context: Context, uri: Uri) {
    container = try {
      MediaContainer.open(context, uri)
    } catch (error: IOException) {
      throw IllegalArgumentException(error)
    }
  }

  @Implementation
  protected fun extractMetadata(key: Int): String? = when (key) {
    MediaMetadataRetriever.METADATA_KEY_DURATION ->
      container.formats.maxOfOrNull { it.getLong(MediaFormat.KEY_DURATION, 0) }?.let { "${it / 1000}" }
    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> container.formats.getOrNull(video)?.getInteger(MediaFormat.KEY_WIDTH)?.toString()
    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> container.formats.getOrNull(video)?.getInteger(MediaFormat.KEY_HEIGHT)?.toString()
    else -> null
  }

  /** The frame shown at timeUs: the last one at or before it, or the first. */
  @Implementation
  protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
    val frames = container.samples.filter { it.track == video }
    val frame = frames.lastOrNull { it.timeUs <= timeUs } ?: frames.firstOrNull() ?: return null
    return BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size)
  }
}
