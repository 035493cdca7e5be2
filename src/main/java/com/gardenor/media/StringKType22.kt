/*
 * Singleton that returns the reflected Kotlin type String when invoked.
 */
package com.gardenor.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringKType22 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
