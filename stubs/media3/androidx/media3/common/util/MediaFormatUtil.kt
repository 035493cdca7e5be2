/*
 * Stand-in for androidx.media3's MediaFormatUtil (media3 is not on Maven Central).
 */
package androidx.media3.common.util

import android.media.MediaFormat
import java.nio.ByteBuffer

object MediaFormatUtil {
  /** Puts each initialization buffer under csd-0, csd-1, ... */
  fun setCsdBuffers(format: MediaFormat, csdBuffers: List<ByteArray>) {
    csdBuffers.forEachIndexed { index, bytes -> format.setByteBuffer("csd-$index", ByteBuffer.wrap(bytes)) }
  }
}
