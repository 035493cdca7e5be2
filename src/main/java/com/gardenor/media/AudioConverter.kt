/*
 * Converts an audio source to mp3, m4a, ogg, wav or flac. It picks a sink for the target and wraps
 * it in a two-channel PcmAdapter with a rate rule, then has PcmDecoder push the decoded PCM into
 * it. The sink is finished only after decoding returns, and it is aborted on any failure before
 * the error is rethrown.
 */
package com.gardenor.media

import android.content.Context
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.exception.CodedException
import java.io.File

/**
 * Sesi hedef biçime dönüştürür. Kaynak PCM'e çözülür; sonra hedefe uygun
 * kodlayıcının üzerine bağlanır:
 *   MP3  → Mp3Sink
 *   M4A  → MediaCodec AAC
 *   OGG  → MediaCodec Opus (Android 10+)
 *   WAV  → WavSink
 *   FLAC → FlacSink
 */
internal object AudioConverter {
    /**
     * Target names are matched exactly and case-sensitively by the when in convert; any other
     * string ends in ERR_CONVERT_TARGET.
     */
    val targets = setOf("mp3", "m4a", "wav", "ogg", "flac")

    // Kodlayıcılara verilecek örnekleme oranları (Hz).
    private val mp3Rates = intArrayOf(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000)
    private val aacRates = intArrayOf(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000)

    /**
     * Returns the listed rate closest to rate, or 48000 for an empty array. Because the comparison
     * is strict, a tie keeps the earlier entry: 46050 is 1950 away from both 44100 and 48000, so
     * it gives 44100, while 96000 gives 48000.
     */
    private fun nearest(rates: IntArray, rate: Int): Int {
        if (rates.isEmpty()) return 48000
        var best = rates[0]
        var bestDiff = Math.abs(best - rate)
        for (i in 1..rates.lastIndex) {
            val d = Math.abs(rates[i] - rate)
            if (d < bestDiff) {
                best = rates[i]
                bestDiff = d
            }
        }
        return best
    }

    fun convert(
        context: Context,
        source: Uri,
        output: File,
        target: String,
        options: ConvertOptions,
        task: ConvertTask,
    ) {
        // A value of 0 or less selects the target's default bitrate (160 for m4a, 192 for mp3, 96
        // for ogg). Any value is then clamped, so 500 becomes 320 for mp3 and 256 for ogg.
        val bitrate = options.int("audioBitrate", 0)

        val sink: PcmSink = when (target) {
            "m4a" -> PcmAdapter(
                maxChannels = 2,
                chooseRate = { nearest(aacRates, it) },
                next = CodecAudioSink(
                    mime = "audio/mp4a-latm",
                    container = 0,
                    bitrateKbps = (if (bitrate > 0) bitrate else 160).coerceIn(32, 320),
                    output = output,
                    task = task,
                ),
            )

            "mp3" -> PcmAdapter(
                maxChannels = 2,
                chooseRate = { nearest(mp3Rates, it) },
                next = Mp3Sink(output, (if (bitrate > 0) bitrate else 192).coerceIn(32, 320)),
            )

            "ogg" -> {
                // The version check throws before any sink is built.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    throw CodedException(
                        "ERR_UNSUPPORTED_TARGET",
                        "OGG (Opus) çıktısı için Android 10 veya üstü gerekir.",
                        null,
                    )
                }
                PcmAdapter(
                    maxChannels = 2,
                    // Opus her zaman 48 kHz'de kodlanır.
                    chooseRate = { 48000 },
                    next = CodecAudioSink(
                        mime = "audio/opus",
                        container = 4,
                        bitrateKbps = (if (bitrate > 0) bitrate else 96).coerceIn(16, 256),
                        output = output,
                        task = task,
                    ),
                )
            }

            "wav" -> PcmAdapter(
                maxChannels = 2,
                chooseRate = { it },
                next = WavSink(output),
            )

            "flac" -> PcmAdapter(
                maxChannels = 2,
                chooseRate = { it },
                next = FlacSink(output),
            )

            else -> throw CodedException("ERR_CONVERT_TARGET", "Bu çıktı biçimi ses için desteklenmiyor.", null)
        }

        // finish runs only after decode returns without error, and progress reaches 1.0 only after
        // finish.
        try {
            PcmDecoder.decode(context, source, options.trimStartUs, options.trimEndUs, task, sink)
            sink.finish()
            task.progress(1.0)
        } catch (error: Throwable) {
            // runCatching discards any failure from abort, so the original error is the one
            // rethrown.
            runCatching { sink.abort() }
            throw error
        }
    }
}
