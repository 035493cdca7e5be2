/*
 * Serializable value pairing a name with a MIME type string.
 */
package com.gardenor.media

import java.io.Serializable

internal data class SaveOptions(val name: String, val mimeType: String) : Serializable
