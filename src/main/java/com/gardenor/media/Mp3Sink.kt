/*
 * Encodes interleaved 16-bit PCM into an MP3 file at a fixed bitrate, using the jump3r LAME port.
 * start links the encoder's components, configures and validates the flags, and opens the output
 * file. write splits incoming samples into left and right int buffers chunk by chunk and appends
 * the encoded bytes. finish flushes and closes the encoder and then the file. write and finish use
 * the encoder and stream that start stores, so calls must run start, then any number of writes,
 * then finish or abort.
 */
package com.gardenor.media

import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.GetAudio
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.MPEGMode
import de.sciss.jump3r.mp3.Parse
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib

import expo.modules.kotlin.exception.CodedException

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/** PCM → MP3 kodlayıcısı (jump3r, saf Java LAME portu). */
internal class Mp3Sink(
    private val output: File,
    private val bitrateKbps: Int,
) : PcmSink {
    /**
     * These stay null until start succeeds; write and finish dereference them with !!, so calling
     * either before start throws.
     */
    private var lame: Lame? = null
    private var flags: LameGlobalFlags? = null
    private var stream: BufferedOutputStream? = null
    private var channels = 1
    /**
     * Scratch buffers are reused across write calls and only ever grown, never shrunk.
     */
    private var left = IntArray(0)
    private var right = IntArray(0)
    private var encoded = ByteArray(0)

    override fun start(sampleRate: Int, channels: Int) {
        this.channels = channels
        val lame = Lame()
        val gainAnalysis = GainAnalysis()
        val bitStream = BitStream()
        val presets = Presets()
        val qPvt = QuantizePVT()
        val quantize = Quantize()
        val vbrTag = VBRTag()
        val version = Version()
        val id3tag = ID3Tag()
        val reservoir = Reservoir()
        val takehiro = Takehiro()
        val parse = Parse()
        val mpgLib = MPGLib()
        val mpgInterface = Interface()
        val common = Common()
        val getAudio = GetAudio()

        // Each component gets references to the others it calls; all links are set before
        // lame_init and lame_init_params run through them.
        lame.setModules(gainAnalysis, bitStream, presets, qPvt, quantize, vbrTag, version, id3tag, mpgLib)
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag)
        id3tag.setModules(bitStream, version)
        presets.setModules(lame)
        quantize.setModules(bitStream, reservoir, qPvt, takehiro)
        qPvt.setModules(takehiro, reservoir, lame.enc.psy)
        reservoir.setModules(bitStream)
        takehiro.setModules(qPvt)
        vbrTag.setModules(lame, bitStream, version)
        getAudio.setModules(parse, mpgLib)
        parse.setModules(version, id3tag, presets)
        mpgLib.setModules(mpgInterface, common)
        mpgInterface.setModules(vbrTag, common)

        val flags = lame.lame_init()
        flags.num_channels = channels
        flags.in_samplerate = sampleRate
        flags.brate = bitrateKbps
        // Any channel count other than 1 is encoded as joint stereo, and write only passes the
        // first two channels of each frame.
        flags.mode = if (channels == 1) MPEGMode.MONO else MPEGMode.JOINT_STEREO
        flags.quality = 5
        id3tag.id3tag_init(flags)
        // ID3/VBR etiketleri ve ReplayGain analizi kapalı.
        flags.write_id3tag_automatic = false
        flags.bWriteVbrTag = false
        flags.findReplayGain = false
        // A negative result means the settings were rejected; the output file has not been opened
        // yet at this point.
        if (lame.lame_init_params(flags) < 0) {
            throw CodedException("ERR_MP3_ENCODER", "MP3 kodlayıcı bu ses ayarlarını kabul etmedi.", null)
        }
        this.lame = lame
        this.flags = flags
        stream = BufferedOutputStream(FileOutputStream(output), 64 * 1024)
    }

    override fun write(samples: ShortArray, offset: Int, count: Int) {
        val lame = lame!!
        val f = flags!!
        // Only whole frames are encoded: with 2 channels and a count of 5, two frames are encoded
        // and the leftover sample is ignored.
        val frames = count / channels
        var done = 0
        while (done < frames) {
            // Chunks are capped at 8192 frames to bound the scratch buffers; 20000 frames run as
            // 8192, 8192 and 3616.
            val chunk = minOf(frames - done, 8192)
            if (left.size < chunk) {
                left = IntArray(chunk)
                right = IntArray(chunk)
            }
            for (i in 0 until chunk) {
                val base = offset + (done + i) * channels
                // Shifting left by 16 places each 16-bit sample in the upper half of an int: 1
                // becomes 65536 and -32768 becomes Int.MIN_VALUE.
                left[i] = samples[base].toInt() shl 16
                // For mono input the same sample is sent as both left and right.
                right[i] = if (channels == 2) samples[base + 1].toInt() shl 16 else samples[base].toInt() shl 16
            }
            // Worst-case output size for a chunk: 8192 frames need (8192 × 1.25 + 7200) = 17440
            // bytes.
            val needed = (chunk * 1.25 + 7200).toInt()
            if (encoded.size < needed) encoded = ByteArray(needed)
            val bytes = lame.lame_encode_buffer_int(f, left, right, chunk, encoded, 0, encoded.size)
            if (bytes < 0) throw CodedException("ERR_MP3_ENCODER", "MP3 kodlama başarısız oldu.", null)
            stream!!.write(encoded, 0, bytes)
            done += chunk
        }
    }

    override fun finish() {
        val lame = lame!!
        val f = flags!!
        // The flush reuses the encode buffer, first growing it to at least 16384 bytes.
        if (encoded.size < 16384) encoded = ByteArray(16384)
        val flushed = lame.lame_encode_flush(f, encoded, 0, encoded.size)
        if (flushed > 0) stream!!.write(encoded, 0, flushed)
        lame.lame_close(f)
        stream?.flush()
        stream?.close()
        stream = null
    }

    override fun abort() {
        // Close errors are ignored and the encoder is not closed; only the stream reference is
        // dropped.
        runCatching { stream?.close() }
        stream = null
    }
}
