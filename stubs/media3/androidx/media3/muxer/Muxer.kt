/*
 * Stand-in for androidx.media3's muxer API (media3 is not on Maven Central), in its newer form:
 * addTrack returns the track id, and BufferInfo and MuxerException are top-level.
 */
package androidx.media3.muxer

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import com.google.common.collect.ImmutableList
import java.nio.ByteBuffer

class BufferInfo(val presentationTimeUs: Long, val size: Int, val flags: Int)

class MuxerException(message: String, cause: Throwable) : Exception(message, cause)

interface Muxer : AutoCloseable {
  fun addTrack(format: Format): Int

  fun writeSampleData(trackId: Int, byteBuffer: ByteBuffer, bufferInfo: BufferInfo)

  fun addMetadataEntry(metadataEntry: Metadata.Entry)

  interface Factory {
    fun create(path: String): Muxer

    fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String>
  }
}
