/*
 * Singleton that returns the reflected Kotlin type Int when invoked.
 */
package com.gardenor.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntKType31 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
