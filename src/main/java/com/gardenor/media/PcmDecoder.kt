/*
 * Decodes the first audio track of a URI with MediaExtractor and MediaCodec and streams 16-bit
 * interleaved PCM into a PcmSink, keeping only the span from startUs to endUs. The input side
 * feeds compressed samples until the extractor runs out or passes endUs. The output side reads the
 * decoder's actual format and starts the sink lazily on the first real PCM buffer. It converts
 * float output to shorts, trims the frames of each buffer that fall outside the span, and reports
 * progress. task.check runs on every pass, and the finally block always releases the codec and
 * extractor. decode never calls finish or abort on the sink.
 */
package com.gardenor.media

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

import expo.modules.kotlin.exception.CodedException

import java.io.IOException
import java.nio.ByteOrder

/** Kaynak dosyayı iptal destekli şekilde PCM 16-bit olarak çözer ve bir
 *  [PcmSink]'e akıtır. Kırpma [start,end) aralığını uygular. */
internal object PcmDecoder {
    @Throws(CodedException::class)
    fun decode(
        context: Context,
        uri: Uri,
        startUs: Long,
        endUs: Long,
        task: ConvertTask,
        sink: PcmSink,
    ) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            try {
                // Read failures of either kind are reported under the same error code.
                extractor.setDataSource(context, uri, null)
            } catch (e: IOException) {
                throw CodedException("ERR_AUDIO_DECODE", "Dosya okunamadı veya biçimi desteklenmiyor.", e)
            } catch (e: RuntimeException) {
                throw CodedException("ERR_AUDIO_DECODE", "Dosya okunamadı veya biçimi desteklenmiyor.", e)
            }

            // The first track whose MIME type starts with audio/ is decoded; any other tracks are
            // ignored.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw CodedException("ERR_NO_AUDIO_TRACK", "Dosyada bir ses parçası bulunamadı.", null)

            extractor.selectTrack(trackIndex)
            val inputFormat = extractor.getTrackFormat(trackIndex)
            // Non-null because the track was chosen for having an audio MIME type.
            val mime = inputFormat.getString(MediaFormat.KEY_MIME)!!
            val durationUs = if (inputFormat.containsKey(MediaFormat.KEY_DURATION))
                inputFormat.getLong(MediaFormat.KEY_DURATION) else 0L

            // A positive endUs is capped at a known duration; for example, endUs 90 s on a 60 s
            // file gives 60 s. Without an endUs the duration is used, and 0 means unknown.
            val effectiveEnd = when {
                endUs > 0 && durationUs > 0 -> minOf(endUs, durationUs)
                endUs > 0 -> endUs
                else -> durationUs
            }
            // The check is skipped when the end is unknown, so a start past the real end then
            // surfaces as the no-data error further down.
            if (startUs > 0 && effectiveEnd > 0 && startUs >= effectiveEnd) {
                throw CodedException("ERR_TRIM_RANGE", "Kırpma başlangıcı dosya süresinin içinde olmalı.", null)
            }
            // The minimum of 1 keeps the progress division from dividing by zero.
            val totalUs = (effectiveEnd - startUs).coerceAtLeast(1L)
            // Seeking to the previous sync point can start decoding before startUs; those leading
            // frames are cut on the output side.
            if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            // Only a request: the decoder may still output float PCM, which readFormat detects.
            inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            try {
                codec = MediaCodec.createDecoderByType(mime)
                codec.configure(inputFormat, null, null, 0)
                codec.start()
            } catch (e: Exception) {
                throw CodedException("ERR_AUDIO_DECODE", "Bu cihaz bu ses biçimini çözemiyor.", e)
            }

            var sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var isFloat = false
            // The output format overrides the track's rate and channel count whenever it carries
            // them; any encoding other than 16-bit or float is rejected.
            fun readFormat(format: MediaFormat) {
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                }
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                }
                val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                } else {
                    AudioFormat.ENCODING_PCM_16BIT
                }
                isFloat = encoding == AudioFormat.ENCODING_PCM_FLOAT
                if (!isFloat && encoding != AudioFormat.ENCODING_PCM_16BIT) {
                    throw CodedException("ERR_AUDIO_DECODE", "Bu ses biçiminin örnek derinliği desteklenmiyor.", null)
                }
            }
            var shorts = ShortArray(0)

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            var started = false

            while (!outputDone) {
                task.check()
                if (!inputDone) {
                    // Both dequeue calls wait at most 5 ms, so the loop keeps cycling and
                    // task.check keeps running.
                    val inIndex = codec.dequeueInputBuffer(5000)
                    if (inIndex >= 0) {
                        val inBuf = codec.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(inBuf, 0)
                        val sampleTime = extractor.sampleTime
                        // End of stream is signalled once the extractor is exhausted or the next
                        // sample starts at or after endUs.
                        if (size < 0 || (endUs > 0 && sampleTime >= endUs)) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outIndex = codec.dequeueOutputBuffer(info, 5000)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        readFormat(codec.outputFormat)
                    }
                    outIndex >= 0 -> {
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            // The sink starts only on the first buffer with real PCM, so it gets
                            // the rate and channel count the decoder actually produces.
                            if (!started) {
                                readFormat(codec.outputFormat)
                                sink.start(sampleRate, channels)
                                started = true
                            }
                            val outBuf = codec.getOutputBuffer(outIndex)!!
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            val sampleBytes = if (isFloat) 4 else 2
                            // For example, 8192 bytes of stereo float give 8192 / 4 / 2 = 1024
                            // frames.
                            var frames = info.size / sampleBytes / channels
                            if (shorts.size < frames * channels) shorts = ShortArray(frames * channels)
                            val pcmBuffer = outBuf.order(ByteOrder.nativeOrder())
                            if (isFloat) {
                                val floats = pcmBuffer.asFloatBuffer()
                                for (i in 0 until frames * channels) {
                                    shorts[i] =
                                        (floats.get().coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
                                }
                            } else {
                                pcmBuffer.asShortBuffer().get(shorts, 0, frames * channels)
                            }
                            val presentationTime = info.presentationTimeUs

                            // Kırpma uygula + giriş kapısının kaçırdığı sınırı işle.
                            var offsetFrames = 0
                            if (presentationTime < startUs) {
                                // For example, startUs 1,000,000 and a buffer at 980,000 µs at
                                // 44100 Hz skip 20000 × 44100 / 1,000,000 = 882 frames.
                                offsetFrames = (((startUs - presentationTime) * sampleRate) / 1_000_000)
                                    .toInt()
                                    .coerceAtMost(frames)
                            }
                            if (endUs > 0) {
                                // Frames allowed before endUs; at 48000 Hz, a buffer at 1,990,000
                                // µs with endUs 2,000,000 keeps 480 frames, and a non-positive
                                // allowance ends the loop.
                                val allowed = (sampleRate.toLong() * (endUs - presentationTime)) / 1_000_000
                                if (allowed <= 0) {
                                    outputDone = true
                                } else {
                                    frames = minOf(frames.toLong(), allowed).toInt()
                                }
                            }
                            if (frames > offsetFrames) {
                                sink.write(shorts, offsetFrames * channels, (frames - offsetFrames) * channels)
                            }
                            // Progress is the buffer's time past the start as a fraction of the
                            // trimmed span.
                            task.progress((presentationTime - startUs).toDouble() / totalUs)
                        }
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputDone = true
                        }
                        // Every dequeued output buffer is handed back, including config and empty
                        // ones.
                        codec.releaseOutputBuffer(outIndex, false)
                    }
                }
            }

            // A track that produced no PCM at all is reported as missing audio.
            if (!started) {
                throw CodedException("ERR_NO_AUDIO_TRACK", "Ses parçası boş veya çözülemedi.", null)
            }
        } finally {
            // Cleanup errors are swallowed, so they cannot replace an exception already thrown.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }
}
