/*
 * Turns the URI string into a Uri, wraps the file name and MIME type in SaveOptions, then awaits
 * saveDocument.
 */
package com.gardenor.media

import android.net.Uri

/**
 * Saves the document at the source URI to a place the user picks.
 * @param sourceUri source URI as a string
 * @param fileName first value passed to [SaveOptions]
 * @param mimeType second value passed to [SaveOptions]
 */
internal suspend fun GardenorMediaModule.saveDocumentCoroutine(
  sourceUri: String,
  fileName: String,
  mimeType: String,
): String? {
  val uri = Uri.parse(sourceUri)
  val options = SaveOptions(fileName, mimeType)
  // The result comes straight from saveDocument: the picked document's uri, or null.
  return saveDocument(uri, options)
}
