/*
 * Adapts decoded PCM to what the target sink accepts, capping the channel count at maxChannels and
 * resampling when chooseRate returns a different rate. start fixes the input and output layouts
 * and starts next with the target rate and channel count. Each write is downmixed if the layouts
 * differ, and push then sends it either straight to next or through the resampler. finish and
 * abort go straight to next.
 */
package com.gardenor.media

/** Kaynak PCM'i hedef format kurallarına uydurur: kanal sayısını sınırlar ve
 *  sample rate seçicisinin seçtiği hedef hıza yeniden örnekler. */
internal class PcmAdapter(
    private val maxChannels: Int,
    private val chooseRate: (Int) -> Int,
    private val next: PcmSink,
) : PcmSink {
    private var inChannels = 0
    private var outChannels = 0
    private var resampler: LinearResampler? = null
    private var mixed = ShortArray(0)

    override fun start(sampleRate: Int, channels: Int) {
        inChannels = channels
        // The output never has more channels than the input, so a mono source stays mono even when
        // maxChannels is 2.
        outChannels = minOf(channels, maxChannels)
        val target = chooseRate(sampleRate)
        resampler = if (target != sampleRate) {
            LinearResampler(sampleRate, target, outChannels)
        } else {
            null
        }
        next.start(target, outChannels)
    }

    override fun write(samples: ShortArray, offset: Int, count: Int) {
        // Matching layouts skip the mix buffer entirely.
        if (inChannels == outChannels) {
            push(samples, offset, count)
            return
        }
        // Downmix (5.1 → stereo): merkez/surround kanalları 1/sqrt(2) kazançla.
        val frames = count / inChannels
        if (mixed.size < frames * outChannels) mixed = ShortArray(frames * outChannels)
        for (i in 0 until frames) {
            val base = offset + i * inChannels
            val l: Int
            val r: Int
            // With six or more channels, index 2 is shared into both sides and 4 and 5 go to left
            // and right; L 1000, C 1000 and index 4 at 0 give (1000 + 707 + 0) / 2 = 853.
            if (inChannels >= 6) {
                val c = samples[base + 2] * 0.707f
                l = ((samples[base] + c + samples[base + 4] * 0.707f).toInt() / 2)
                r = ((samples[base + 1] + c + samples[base + 5] * 0.707f).toInt() / 2)
            } else {
                l = samples[base].toInt()
                r = samples[base + 1].toInt()
            }
            if (outChannels == 1) {
                // Mono output is the average of the two sides, clamped to the 16-bit range.
                mixed[i] = ((l + r) / 2).coerceIn(-32768, 32767).toShort()
            } else {
                mixed[i * 2] = l.coerceIn(-32768, 32767).toShort()
                mixed[i * 2 + 1] = r.coerceIn(-32768, 32767).toShort()
            }
        }
        push(mixed, 0, frames * outChannels)
    }

    private fun push(samples: ShortArray, offset: Int, count: Int) {
        val r = resampler
        if (r == null) {
            next.write(samples, offset, count)
        } else {
            r.process(samples, offset, count, next)
        }
    }

    override fun finish() = next.finish()

    override fun abort() = next.abort()
}
