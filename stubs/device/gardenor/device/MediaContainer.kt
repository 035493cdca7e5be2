/*
 * Stand-in for the media files of an Android device, read and written by the device stand-ins
 * beside it (Robolectric's own media pieces cannot carry real files). Two kinds are read:
 * - the stand-in container, a ZIP file that DeviceMediaMuxer writes: an entry "tracks" with one
 *   line per track, its MediaFormat as key=value pairs (123 an integer, 123L a long, 1.5f a float,
 *   0x0a1b bytes, anything else a string), and one entry per sample named
 *   TRACK-TIMEUS-FLAGS (flags 1 marks a sync sample; anything may follow the name);
 * - 16-bit PCM WAV files, as one audio/raw track cut into samples of at most 512 bytes.
 * Anything else is refused, as a device refuses a file it has no extractor for.
 */
package gardenor.device

import android.content.Context
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipInputStream

class MediaContainer(val formats: List<MediaFormat>, val samples: List<Sample>) {
  class Sample(val track: Int, val timeUs: Long, val flags: Int, val data: ByteArray)

  companion object {
    private val SAMPLE_NAME = Regex("""^(\d+)-(-?\d+)-(\d+)""")

    fun open(context: Context, uri: Uri): MediaContainer =
      read(context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot open $uri"))

    fun read(bytes: ByteArray): MediaContainer {
      val head = String(bytes, 0, minOf(12, bytes.size), Charsets.ISO_8859_1)
      return when {
        head.startsWith("PK\u0003\u0004") -> readZip(bytes)
        head.startsWith("RIFF") && head.endsWith("WAVE") -> readWav(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))
        else -> throw IOException("Failed to instantiate extractor.")
      }
    }

    /** One track's format as a line of the "tracks" entry; the duration is left to the reader. */
    fun encode(format: MediaFormat): String = format.keys.filter { it != MediaFormat.KEY_DURATION }.joinToString(" ") { key ->
      "$key=" + when (format.getValueTypeForKey(key)) {
        MediaFormat.TYPE_INTEGER -> "${format.getInteger(key)}"
        MediaFormat.TYPE_LONG -> "${format.getLong(key)}L"
        MediaFormat.TYPE_FLOAT -> "${format.getFloat(key)}f"
        MediaFormat.TYPE_BYTE_BUFFER -> format.getByteBuffer(key)!!.duplicate().let { buffer ->
          "0x" + (0 until buffer.remaining()).joinToString("") { "%02x".format(buffer.get()) }
        }
        else -> format.getString(key)
      }
    }

    private fun decode(line: String) = MediaFormat().apply {
      for (pair in line.trim().split(Regex("\\s+")).filter { "=" in it }) {
        val key = pair.substringBefore('=')
        val value = pair.substringAfter('=')
        when {
          value.matches(Regex("-?\\d+")) -> setInteger(key, value.toInt())
          value.matches(Regex("-?\\d+L")) -> setLong(key, value.dropLast(1).toLong())
          value.matches(Regex("-?[\\d.]+f")) -> setFloat(key, value.dropLast(1).toFloat())
          value.matches(Regex("0x([0-9a-fA-F]{2})*")) ->
            setByteBuffer(key, ByteBuffer.wrap(value.drop(2).chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
          else -> setString(key, value)
        }
      }
    }

    private fun readZip(bytes: ByteArray): MediaContainer {
      var formats = emptyList<MediaFormat>()
      val samples = mutableListOf<Sample>()
      ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        while (true) {
          val entry = zip.nextEntry ?: break
          val name = entry.name.substringAfterLast('/')
          val sample = SAMPLE_NAME.find(name)
          if (name == "tracks") {
            formats = zip.readBytes().toString(Charsets.UTF_8).lines().filter { it.isNotBlank() }.map(::decode)
          } else if (sample != null) {
            val (track, time, flags) = sample.destructured
            samples += Sample(track.toInt(), time.toLong(), flags.toInt(), zip.readBytes())
          }
        }
      }
      if (formats.isEmpty() || samples.any { it.track !in formats.indices }) throw IOException("Malformed container")
      // A track without a duration lasts until its last sample ends, that sample taken to last as
      // long as the gap before it.
      formats.forEachIndexed { track, format ->
        val times = samples.filter { it.track == track }.map { it.timeUs }.sorted()
        if (!format.containsKey(MediaFormat.KEY_DURATION) && times.isNotEmpty()) {
          format.setLong(MediaFormat.KEY_DURATION, times.last() + (times.last() - times.getOrElse(times.size - 2) { times.last() }))
        }
      }
      return MediaContainer(formats, samples.sortedBy { it.timeUs })
    }

    private fun readWav(data: ByteBuffer): MediaContainer {
      var format: MediaFormat? = null
      var blockAlign = 0
      var at = 12
      while (at + 8 <= data.limit()) {
        val id = String(ByteArray(4).also { data.position(at); data.get(it) }, Charsets.US_ASCII)
        val size = data.getInt(at + 4)
        val body = at + 8
        if (id == "fmt ") {
          if (data.getShort(body).toInt() != 1 || data.getShort(body + 14).toInt() != 16) {
            throw IOException("Only 16-bit PCM WAV is supported")
          }
          blockAlign = data.getShort(body + 12).toInt()
          format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, data.getInt(body + 4), data.getShort(body + 2).toInt())
          format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        } else if (id == "data" && format != null) {
          val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
          val length = minOf(size.toLong() and 0xFFFFFFFFL, (data.limit() - body).toLong()).toInt()
          val frames = length / blockAlign
          val step = maxOf(1, 512 / blockAlign)
          val samples = (0 until frames step step).map { first ->
            val bytes = ByteArray(minOf(step, frames - first) * blockAlign)
            data.position(body + first * blockAlign)
            data.get(bytes)
            Sample(0, first * 1_000_000L / rate, MediaExtractor.SAMPLE_FLAG_SYNC, bytes)
          }
          format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / rate)
          return MediaContainer(listOf(format), samples)
        }
        at = body + size + (size and 1)
      }
      throw IOException("Malformed WAV file")
    }
  }
}
