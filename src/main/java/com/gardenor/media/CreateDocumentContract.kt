/*
 * Opens the system Storage Access Framework picker to create an openable document with the
 * requested MIME type and suggested file name, and returns the Uri the user picked.
 */
package com.gardenor.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

/** SAF ACTION_CREATE_DOCUMENT sözleşmesi. */
internal class CreateDocumentContract : AppContextActivityResultContract<SaveOptions, Uri?> {
    override fun createIntent(context: Context, input: SaveOptions) =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.mimeType)
            .putExtra(Intent.EXTRA_TITLE, input.name)

    /**
     * A cancelled picker or a missing result intent yields null.
     */
    override fun parseResult(input: SaveOptions, resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}
