/*
 * Returns the reflected KType of String each time it is invoked.
 */
package com.gardenor.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DefinitionCoroutineType14 : () -> KType {
  override operator fun invoke() = typeOf<String>()
}
