/*
 * Recognises TIFF data by its header and loads the whole file into a ByteBuffer for TiffDecoder.
 * Loading first tries to memory-map the file through a file descriptor, and falls back to reading
 * the content stream into memory.
 */
package com.gardenor.media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

// TIFF dosyalarını tanır ve TiffDecoder ile çözer.
internal object TiffReader {

  /**
   * Matches the four-byte little-endian or big-endian TIFF signature; fewer than 4 bytes is never
   * a match.
   */
  fun isTiff(head: ByteArray, count: Int): Boolean {
    if (count < 4) return false
    val little = head[0] == 0x49.toByte() && head[1] == 0x49.toByte() &&
      head[2] == 0x2A.toByte() && head[3] == 0.toByte()
    val big = head[0] == 0x4D.toByte() && head[1] == 0x4D.toByte() &&
      head[2] == 0.toByte() && head[3] == 0x2A.toByte()
    return little || big
  }

  fun decode(resolver: ContentResolver, uri: Uri): Bitmap {
    val bytes = load(resolver, uri)
    return TiffDecoder.decode(bytes)
  }

  // Önce dosyayı belleğe eşlemeyi dener; olmazsa akıştan en fazla 200 MB okur.
  private fun load(resolver: ContentResolver, uri: Uri): ByteBuffer {
    try {
      resolver.openFileDescriptor(uri, "r")?.use { descriptor ->
        FileInputStream(descriptor.fileDescriptor).use { stream ->
          val size = stream.channel.size()
          // An empty file, or one larger than Int.MAX_VALUE bytes, is not mapped and falls through
          // to stream reading.
          if (size in 1..Int.MAX_VALUE.toLong()) {
            return stream.channel.map(FileChannel.MapMode.READ_ONLY, 0, size)
          }
        }
      }
    } catch (error: IOException) {
      // ContentProvider dosya tanıtıcısı vermeyebilir; akışa düşeriz.
    }
    // This path is also reached when openFileDescriptor returns null.
    val stream = resolver.openInputStream(uri)
      ?: throw CodedException("ERR_IMAGE_DECODE", "Görsel okunamadı.", null)
    val buffer = stream.use { source ->
      val output = ByteArrayOutputStream()
      val chunk = ByteArray(64 * 1024)
      while (true) {
        val read = source.read(chunk)
        if (read < 0) break
        output.write(chunk, 0, read)
        // The size is checked after each 64 KB write, so the buffer can briefly exceed 200 MB by
        // up to one chunk before the error is thrown.
        if (output.size() > 200L * 1024 * 1024) {
          throw CodedException("ERR_IMAGE_TOO_LARGE", "TIFF dosyası çok büyük (en fazla 200 MB).", null)
        }
      }
      output.toByteArray()
    }
    return ByteBuffer.wrap(buffer)
  }
}
