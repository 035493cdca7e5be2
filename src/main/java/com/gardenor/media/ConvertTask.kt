/*
 * Holds one conversion's cancel flag and optional cancel hook, and thins out progress callbacks.
 */
package com.gardenor.media

/**
 * İptal bayrağını ve isteğe bağlı iptal kancasını tutar; ilerleme bildirimlerini seyreltir.
 */
class ConvertTask(val id: String, private val emit: (Double) -> Unit) {
    @Volatile var cancelled = false
        private set
    @Volatile private var hook: (() -> Unit)? = null
    private var last = -1.0

    fun setCancelHook(value: (() -> Unit)?) {
        hook = value
        // If cancel has already run, a hook registered afterwards fires at once.
        if (cancelled) value?.invoke()
    }

    fun cancel() {
        cancelled = true
        hook?.invoke()
    }

    fun check() {
        if (cancelled) throw ConvertCancelled()
    }

    /** Aşamanın %1 değişiminde ya da %100'de yeni değer yolla. */
    fun progress(fraction: Double) {
        val value = fraction.coerceIn(0.0, 1.0)
        // Emits only on a rise of at least 0.01 or the first 1.0. For example, after 0.50, a value
        // of 0.505 is dropped, 0.51 is sent, and a repeated 1.0 is skipped.
        if ((value >= 1.0 && last >= 1.0) || (!(value - last >= 0.01) && !(value >= 1.0))) return
        last = value
        emit(value)
    }
}
