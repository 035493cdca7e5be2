/*
 * Resamples interleaved 16-bit PCM by linear interpolation between neighbouring input frames. The
 * position is tracked in absolute input frames across calls, and the last frame of each chunk is
 * kept so that the first output of the next chunk can interpolate across the boundary.
 */
package com.gardenor.media

import expo.modules.kotlin.exception.CodedException
import java.io.IOException

/** Linear-interpolating sample-rate converter; carries the previous frame across calls. */
internal class LinearResampler(inRate: Int, outRate: Int, private val channels: Int) {
    private val step = inRate.toDouble() / outRate
    private var position = 0.0
    private var base = 0L
    private val last = ShortArray(channels)
    private var haveLast = false
    private var output = ShortArray(0)

    @Throws(CodedException::class, IOException::class)
    fun process(input: ShortArray, offset: Int, count: Int, sink: PcmSink) {
        // Samples that do not complete a whole frame at the end of the input are ignored.
        val frames = count / channels
        if (frames == 0) return
        val estimated = ((frames / step) + 4).toInt() * channels
        if (output.size < estimated) output = ShortArray(estimated)
        var written = 0
        while (true) {
            val left = position.toLong()
            // The loop stops when the right neighbour would lie beyond this chunk. The position is
            // kept, so that output is produced on the next call. For example, with step 2 and a
            // 5-frame first chunk, frames 0 and 2 are output, and position 4 waits until frame 5
            // arrives.
            if (left + 1 > base + frames - 1) break
            if (left < base - 1 || (left < base && !haveLast)) {
                position += step
                continue
            }
            val fraction = position - left.toDouble()
            for (channel in 0 until channels) {
                val a = sample(input, offset, left, channel)
                val b = sample(input, offset, left + 1, channel)
                output[written++] = (a + (b - a) * fraction).toInt().toShort()
            }
            position += step
        }
        // The final frame is saved, and base advances so that frame indices stay absolute.
        for (channel in 0 until channels)
            last[channel] = input[offset + (frames - 1) * channels + channel]
        haveLast = true
        base += frames
        if (written > 0) sink.write(output, 0, written)
    }

    private fun sample(input: ShortArray, offset: Int, frame: Long, channel: Int): Int {
        // An index just below base refers to the saved last frame of the previous chunk.
        if (frame < base) return last[channel].toInt()
        return input[offset + (frame - base).toInt() * channels + channel].toInt()
    }
}
