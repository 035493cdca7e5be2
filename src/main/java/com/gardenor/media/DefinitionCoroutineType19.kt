/*
 * Returns the reflected KType of Map<String, Double> when invoked.
 */
package com.gardenor.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DefinitionCoroutineType19 : () -> KType {
  override operator fun invoke() = typeOf<Map<String, Double>>()
}
