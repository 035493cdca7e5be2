/*
 * Checks media URIs before a conversion. requireSource accepts only file or content URIs.
 * destination accepts only a file URI and returns an output File whose extension matches one of
 * the given extensions (case ignored) and whose path has a parent component.
 */
package com.gardenor.media

import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.File

/** Yarasız Uri denetimleri — Uri.fromFile çağrısı yok. */
internal object ConvertFiles {
    fun requireSource(uri: Uri) {
        if (uri.scheme != "file" && uri.scheme != "content")
            throw CodedException("ERR_INVALID_MEDIA_URI", "Yerel dosya adresi geçersiz.", null)
    }

    fun destination(uri: Uri, vararg extensions: String): File {
        val path = uri.path?.takeIf { uri.scheme == "file" }
            ?: throw CodedException("ERR_INVALID_MEDIA_URI", "Yerel dosya adresi geçersiz.", null)
        val file = File(path)
        if (extensions.none { file.extension.equals(it, ignoreCase = true) } || file.parentFile == null)
            throw CodedException("ERR_INVALID_MEDIA_URI", "Çıktı adı veya konumu geçersiz.", null)
        // An output that already exists is rejected rather than overwritten.
        if (file.exists())
            throw CodedException("ERR_OUTPUT_EXISTS", "Bu adla bir çıktı zaten var.", null)
        return file
    }
}
