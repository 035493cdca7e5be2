/*
 * Turns any conversion error into a CodedException with a stable code and keeps the original error
 * as the cause.
 */
package com.gardenor.media

import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log
import expo.modules.kotlin.exception.CodedException

/**
 * Dönüşüm istisnası ortak CodedException biçimine indirilir; özgün istisna neden olarak korunur.
 */
internal fun convertFailure(error: Throwable, code: String, message: String): CodedException {
    // Errors that are already coded pass through unchanged and are not logged.
    if (error is CodedException) return error
    // Cancellation is expected, so it is not logged as a warning.
    if (error !is ConvertCancelled)
        Log.w("GardenorConvert", "$code: ${error.javaClass.simpleName}: ${error.message}")
    if (error is ConvertCancelled)
        return CodedException("ERR_CONVERT_CANCELLED", "İşlem iptal edildi.", error)
    // Walks the whole cause chain, so a disk-full error wrapped inside another exception still
    // maps to ERR_NO_SPACE.
    for (current in generateSequence(error) { it.cause }) {
        if ((current is ErrnoException && current.errno == OsConstants.ENOSPC) ||
            current.message?.contains("ENOSPC", true) == true ||
            current.message?.contains("No space left", true) == true) {
            return CodedException("ERR_NO_SPACE", "Cihazda yeterli alan yok.", error)
        }
    }
    if (error is OutOfMemoryError)
        return CodedException("ERR_OUT_OF_MEMORY", "Bu dosya için cihazın belleği yetmedi. Daha küçük bir dosya veya boyut deneyin.", error)
    // Otherwise the caller's own code and message are used.
    return CodedException(code, message, error)
}
