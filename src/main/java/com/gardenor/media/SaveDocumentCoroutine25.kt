/*
 * Turns the URI string into a Uri, wraps the path and MIME type in SaveOptions, then awaits
 * saveDocument.
 */
package com.gardenor.media

import android.net.Uri

/**
 * Saves a document to the given URI.
 * @param documentUri destination URI as a string
 * @param tempPath first value passed to [SaveOptions]
 * @param mimeType second value passed to [SaveOptions]
 */
internal suspend fun GardenorMediaModule.saveDocumentCoroutine25(
  documentUri: String,
  tempPath: String,
  mimeType: String,
): String? {
  val uri = Uri.parse(documentUri)
  val options = SaveOptions(tempPath, mimeType)
  // The result comes straight from saveDocument: the picked document's uri, or null.
  return saveDocument(uri, options)
}
