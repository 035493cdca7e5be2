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
): SaveResult {
  val uri = Uri.parse(documentUri)
  val options = SaveOptions(tempPath, mimeType)
  // The SaveResult comes straight from saveDocument.
  return saveDocument(uri, options)
}
