/*
 * Stand-in for androidx.media3's Presentation effect (media3 is not on Maven Central). The
 * stand-in Transformer copies tracks without re-encoding, so the size is only carried.
 */
package androidx.media3.effect

import androidx.media3.common.Effect

class Presentation private constructor(val shortSide: Int) : Effect {
  companion object {
    fun createForShortSide(shortSide: Int) = Presentation(shortSide)
  }
}
