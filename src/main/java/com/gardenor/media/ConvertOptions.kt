/*
 * Reads numeric conversion options by name, falling back to the given default when a value is
 * missing, NaN or infinite.
 */
package com.gardenor.media

data class ConvertOptions(val values: Map<String, Double>) {
    fun int(name: String, default: Int) = values[name]?.takeIf { it.isFinite() }?.toInt() ?: default
    fun double(name: String, default: Double) = values[name]?.takeIf { it.isFinite() } ?: default

    /**
     * Negative seconds clamp to zero; for example, 1.5 seconds becomes 1 500 000 microseconds.
     */
    val trimStartUs: Long get() = (double("trimStart", 0.0).coerceAtLeast(0.0) * 1_000_000).toLong()
    val trimEndUs: Long get() = (double("trimEnd", 0.0).coerceAtLeast(0.0) * 1_000_000).toLong()
}
