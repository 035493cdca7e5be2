/*
 * Receives interleaved 16-bit PCM: start once, write repeatedly, then finish or abort.
 */
package com.gardenor.media

/** [PcmDecoder]'ın interleaved 16-bit PCM akıttığı hedef. */
internal interface PcmSink {
    fun start(sampleRate: Int, channels: Int)
    fun write(samples: ShortArray, offset: Int, count: Int)
    fun finish()
    fun abort()
}
