/*
 * Singleton that returns the reflected type Map<String, Double> when invoked.
 */
package com.gardenor.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MapKType7 : () -> KType {
  override fun invoke(): KType = typeOf<Map<String, Double>>()
}
