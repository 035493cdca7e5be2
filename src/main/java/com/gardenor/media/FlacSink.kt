/*
 * Streams interleaved 16-bit PCM into a FLAC file. start writes the marker and a zeroed
 * STREAMINFO, and write hashes the samples and deinterleaves them into 4096-frame blocks; each
 * full block becomes one frame through encodeFrame. A frame is built in a reused BitWriter: plan
 * and ricePlan size the options first, then writeSubframe fills the chosen one, and CRCs are added
 * before the bytes go to the stream. finish encodes the last partial block and seeks back to fill
 * STREAMINFO with sizes, totals and the MD5. Calls run start, then any number of writes, then
 * finish or abort, and every block shares the same scratch arrays and frame writer.
 */
package com.gardenor.media

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.math.abs

/**
 * Writes PCM as a FLAC file with a lossless encoder. Mono and stereo in
 * 16 bits; stereo keeps the cheapest of independent, left/side, side/right and
 * mid/side coding. Subframes pick the smallest of constant, verbatim and
 * fixed-predictor order 0–4 against an estimated Rice bit count, with a
 * per-block partition order search (up to 256 partitions, each with its own
 * Rice parameter).
 */
class FlacSink(private val output: File) : PcmSink {

    private var rate = 0
    private var channels = 0
    /**
     * Every frame but the last holds exactly this many samples per channel. It also sizes the
     * scratch arrays and is written as both the minimum and maximum block size.
     */
    private val blockSize = 4096
    /**
     * One row per channel, deinterleaved; only the first filled entries of each row are valid.
     */
    private lateinit var pending: Array<IntArray>
    private var filled = 0
    private var totalSamples = 0L
    /**
     * Written into each frame header as a variable-length number and incremented once per frame.
     */
    private var frameNumber = 0L
    /**
     * Together with maxFrame, tracks the smallest and largest encoded frame in bytes for
     * STREAMINFO; MAX_VALUE here means no frame has been written yet.
     */
    private var minFrame = Int.MAX_VALUE
    private var maxFrame = 0
    private var stream: BufferedOutputStream? = null
    private val md5 = MessageDigest.getInstance("MD5")
    private val frame = BitWriter()
    /**
     * Side holds left minus right, and mid holds their floored average; both are recomputed for
     * each stereo block.
     */
    private val sideScratch = IntArray(blockSize)
    private val midScratch = IntArray(blockSize)
    /**
     * Shared by plan, ricePlan and writeSubframe, so each call overwrites what the previous one
     * left.
     */
    private val residualScratch = IntArray(blockSize)
    /**
     * Grows to the largest write seen and is then reused, avoiding an allocation per call.
     */
    private var md5Bytes = ByteArray(0)

    override fun start(sampleRate: Int, channels: Int) {
        require(channels in 1..2) { "FLAC encoder supports mono and stereo" }
        rate = sampleRate
        this.channels = channels
        pending = Array(channels) { IntArray(blockSize) }
        // Opening the stream truncates any existing file at this path.
        val out = BufferedOutputStream(FileOutputStream(output), 64 * 1024)
        out.write("fLaC".toByteArray(Charsets.US_ASCII))
        // One STREAMINFO metadata block, flagged last. Its body is rewritten
        // once the stream is complete.
        out.write(0x80)
        // With the next two bytes, forms the 24-bit big-endian body length of 34.
        out.write(0)
        out.write(0)
        out.write(34)
        // Zeroed placeholder, so frames start at byte 42 and finish can overwrite the body in
        // place.
        out.write(ByteArray(34))
        stream = out
    }

    override fun write(samples: ShortArray, offset: Int, count: Int) {
        // count is in shorts across all channels, so a stereo count of 10 gives 5 frames.
        val frames = count / channels
        if (md5Bytes.size < count * 2) md5Bytes = ByteArray(count * 2)
        for (index in 0 until count) {
            val value = samples[offset + index].toInt()
            // The hash covers samples as little-endian signed 16-bit bytes in interleaved order,
            // before any splitting into blocks.
            md5Bytes[index * 2] = value.toByte()
            md5Bytes[index * 2 + 1] = (value shr 8).toByte()
        }
        md5.update(md5Bytes, 0, count * 2)
        var taken = 0
        while (taken < frames) {
            // Copies at most what fits in the current block. A write of 5000 stereo frames into an
            // empty buffer fills 4096, flushes them, then leaves 904 pending.
            val block = minOf(frames - taken, blockSize - filled)
            for (index in 0 until block)
                for (channel in 0 until channels)
                    pending[channel][filled + index] =
                        samples[(taken + index) * channels + offset + channel].toInt()
            filled += block
            taken += block
            if (filled == blockSize) flushBlock()
        }
    }

    private fun flushBlock() {
        // Covers finish when the data ended exactly on a block boundary.
        if (filled == 0) return
        encodeFrame(filled)
        totalSamples += filled
        filled = 0
    }

    override fun finish() {
        flushBlock()
        // Closed before RandomAccessFile reopens the file, so the buffered frame bytes are already
        // on disk.
        stream?.flush()
        stream?.close()
        stream = null

        // STREAMINFO body: block sizes and frame sizes, the rate, channels,
        // bit depth and total samples packed MSB-first, then the stream MD5.
        val info = BitWriter()
        info.bits((blockSize and 0xffff).toLong(), 16)
        info.bits((blockSize and 0xffff).toLong(), 16)
        // Zero when no frame was written, rather than MAX_VALUE.
        info.bits((if (minFrame == Int.MAX_VALUE) 0 else minFrame).toLong(), 24)
        info.bits(maxFrame.toLong(), 24)
        info.bits(rate.toLong(), 20)
        info.bits((channels - 1).toLong(), 3)
        // Bits per sample minus one, that is 16.
        info.bits(15, 5)
        // Sample count per channel, not the total across channels.
        info.bits(totalSamples, 36)
        for (byte in md5.digest()) info.bits(byte.toLong() and 0xff, 8)

        RandomAccessFile(output, "rw").use { file ->
            file.seek(4 + 4)
            file.write(info.bytes(), 0, 34)
        }
    }

    override fun abort() {
        // Any close error is swallowed, and STREAMINFO keeps its zeroed body.
        runCatching { stream?.close() }
        stream = null
    }

    private fun encodeFrame(outSize: Int) {
        frame.reset()
        frame.bits(0xFFF8, 16) // sync, fixed blocksize, strategy 0
        // Code 12 means 4096 samples. Smaller final blocks use code 6 or 7, which append the size
        // minus one in 8 or 16 bits after the frame number; for example, 904 samples gives 903,
        // which is above 255, so code 7.
        val blockCode = when {
            outSize == 4096 -> 12
            outSize - 1 <= 0xff -> 6
            else -> 7
        }
        frame.bits(blockCode.toLong(), 4)
        frame.bits(0, 4) // sample rate from STREAMINFO
        // Stereo compares independent, left/side, side/right and mid/side
        // coding and keeps whichever plan estimates the fewest bits.
        var channelMode = channels - 1 // independent
        var leftBits = 16
        var rightBits = 16
        var effLeft: IntArray = pending[0]
        var effRight: IntArray? = null
        var leftPlan: Plan
        var rightPlan: Plan?
        if (channels == 2) {
            val left = pending[0]
            val right = pending[1]
            effRight = right
            for (index in 0 until outSize) {
                sideScratch[index] = left[index] - right[index]
                // Side needs 17 bits because left minus right spans ±65535. Mid drops one bit,
                // which the decoder restores from the lowest bit of side.
                midScratch[index] = (left[index] + right[index]) shr 1
            }
            leftPlan = plan(left, outSize, 16)
            rightPlan = plan(right, outSize, 16)
            val sidePlan = plan(sideScratch, outSize, 17)
            val midPlan = plan(midScratch, outSize, 16)
            val independent = leftPlan.bits + rightPlan.bits
            val leftSide = leftPlan.bits + sidePlan.bits
            val sideRight = sidePlan.bits + rightPlan.bits
            val midSide = midPlan.bits + sidePlan.bits
            // On ties, the when below takes the first match, so independent wins over leftSide,
            // and so on down the list.
            val best = minOf(independent, leftSide, sideRight, midSide)
            when (best) {
                independent -> effLeft = left
                leftSide -> {
                    channelMode = 8
                    effRight = sideScratch
                    rightPlan = sidePlan
                    rightBits = 17
                }
                sideRight -> {
                    channelMode = 9
                    effLeft = sideScratch
                    leftPlan = sidePlan
                    leftBits = 17
                    rightBits = 16
                }
                else -> {
                    channelMode = 10
                    effLeft = midScratch
                    leftPlan = midPlan
                    effRight = sideScratch
                    rightPlan = sidePlan
                    rightBits = 17
                }
            }
        } else {
            leftPlan = plan(effLeft, outSize, 16)
            rightPlan = null
        }
        frame.bits(channelMode.toLong(), 4)
        frame.bits(0, 3) // sample size from STREAMINFO
        frame.bits(0, 1)
        utf8(frameNumber++)
        if (blockCode == 6) frame.bits((outSize - 1).toLong(), 8)
        if (blockCode == 7) frame.bits((outSize - 1).toLong(), 16)
        // The header is whole bytes here (32 fixed bits, the coded number and the optional size),
        // so the CRC-8 covers all of it.
        val headerCrc = crc8(frame.bytes(), frame.size())
        frame.bits(headerCrc.toLong(), 8)
        writeSubframe(effLeft, outSize, leftBits, leftPlan)
        // Non-null only when channels is 2, and rightPlan is set in that case too.
        if (effRight != null) writeSubframe(effRight, outSize, rightBits, rightPlan!!)
        // Pads the last subframe to a byte boundary, since the CRC-16 and the frame length are
        // counted in bytes.
        frame.align()
        val frameCrc = crc16(frame.bytes(), frame.size())
        frame.bits(frameCrc.toLong(), 16)
        stream!!.write(frame.bytes(), 0, frame.size())
        // Frame sizes include both CRCs.
        minFrame = minOf(minFrame, frame.size())
        maxFrame = maxOf(maxFrame, frame.size())
    }

    private fun utf8(value: Long) {
        if (value < 0x80) {
            frame.bits(value, 8)
            return
        }
        // extra is the number of continuation bytes, each carrying six bits; six of them are
        // enough for a 36-bit value.
        val extra = when {
            value < 0x800 -> 1
            value < 0x10000 -> 2
            value < 0x200000 -> 3
            value < 0x4000000 -> 4
            value < 0x80000000L -> 5
            else -> 6
        }
        // The lead byte holds extra+1 leading ones followed by the top bits. For 0x100, extra is
        // 1, so 0xC0 or 4 gives 0xC4, followed by a continuation byte of 0x80.
        frame.bits(((0xFF00 shr (extra + 1)) and 0xff).toLong() or (value shr (6 * extra)), 8)
        for (shift in extra - 1 downTo 0)
            frame.bits(0x80L or ((value shr (6 * shift)) and 0x3f), 8)
    }

    /**
     * Result of sizing one subframe. bits is the estimated length including the 8-bit subframe
     * header and is used only to compare choices.
     */
    private class Plan(
        val kind: Int, // CONSTANT, FIXED or VERBATIM
        val order: Int,
        val partitionOrder: Int,
        val params: IntArray, // one Rice parameter per partition
        val bits: Long,
    ) {
        companion object {
            const val CONSTANT = 0
            const val FIXED = 1
            const val VERBATIM = 2
        }
    }

    /** Residual for one fixed-predictor order, written into [out]. */
    private fun residual(values: IntArray, count: Int, order: Int, out: IntArray) {
        // Orders 1–4 are repeated differences; for order 2 and values 1, 3, 6, the single residual
        // is 6 − 6 + 1 = 1. The first order values are warm-up samples with no output, so out
        // holds count − order entries.
        for (n in order until count) {
            val residual = when (order) {
                0 -> values[n]
                1 -> values[n] - values[n - 1]
                2 -> values[n] - 2 * values[n - 1] + values[n - 2]
                3 -> values[n] - 3 * values[n - 1] + 3 * values[n - 2] - values[n - 3]
                else -> values[n] - 4 * values[n - 1] + 6 * values[n - 2] -
                    4 * values[n - 3] + values[n - 4]
            }
            out[n - order] = residual
        }
    }

    private fun plan(values: IntArray, count: Int, bitsPerSample: Int): Plan {
        var constant = true
        // A one-sample block counts as constant.
        for (index in 1 until count) if (values[index] != values[0]) { constant = false; break }
        if (constant) return Plan(Plan.CONSTANT, 0, 0, IntArray(0), bitsPerSample + 8L)

        val verbatim = Plan(Plan.VERBATIM, 0, 0, IntArray(0), count.toLong() * bitsPerSample + 8)
        // Keeps the order below count so at least one residual remains.
        val maxOrder = minOf(4, count - 1)
        var bestOrder = -1
        var bestSum = Long.MAX_VALUE
        for (order in 0..maxOrder) {
            residual(values, count, order, residualScratch)
            // |residual| summed serves as a cost proxy for Rice coding.
            var sum = 0L
            for (index in 0 until count - order) sum += abs(residualScratch[index].toLong())
            // Strict less-than keeps the lower order on ties.
            if (sum < bestSum) { bestSum = sum; bestOrder = order }
        }
        if (bestOrder >= 0) {
            // Recomputed because the loop left the last order's residuals in the scratch array,
            // not the best one's.
            residual(values, count, bestOrder, residualScratch)
            val fixed = ricePlan(residualScratch, count, bestOrder, bitsPerSample)
            // Verbatim wins ties.
            if (fixed.bits < verbatim.bits) return fixed
        }
        return verbatim
    }

    /**
     * Picks the partition order with the smallest estimated size at a fixed
     * predictor order. A block's residual splits into 2^k partitions that each
     * carry their own Rice parameter; k is at most 8, must divide the block
     * evenly and leave every partition longer than the predictor order.
     */
    private fun ricePlan(residuals: IntArray, count: Int, order: Int, bitsPerSample: Int): Plan {
        var maxPartitionOrder = 0
        while (maxPartitionOrder < 8) {
            val next = maxPartitionOrder + 1
            // For 4096 samples at order 2 this reaches 8, giving 256 partitions of 16. A
            // 904-sample final block stops at 3, since 904 divides by 8 but not by 16.
            if (count % (1 shl next) != 0 || (count shr next) <= order) break
            maxPartitionOrder = next
        }
        val partitions = 1 shl maxPartitionOrder
        val sums = LongArray(partitions)
        val resolved = IntArray(partitions)
        val partitionSize = count shr maxPartitionOrder
        var index = 0
        for (partition in 0 until partitions) {
            // The first partition loses the order warm-up samples, which matches how residual
            // packs its output.
            val length = if (partition == 0) partitionSize - order else partitionSize
            var sum = 0L
            for (n in 0 until length) {
                val value = residuals[index++]
                // Zigzag folding maps 0, −1, 1, −2 to 0, 1, 2, 3, so the sums measure the unsigned
                // values that Rice coding will write.
                sum += ((value shl 1) xor (value shr 31)).toLong() and 0xffffffffL
            }
            sums[partition] = sum
            resolved[partition] = length
        }

        var bestBits = Long.MAX_VALUE
        var bestPartitionOrder = 0
        var bestParams = IntArray(1)
        // Coarser orders are scored by merging adjacent finest partitions, so the per-partition
        // sums are computed only once.
        for (candidate in 0..maxPartitionOrder) {
            val groups = 1 shl candidate
            val per = partitions / groups
            val params = IntArray(groups)
            var bits = 6L + 8 + order.toLong() * bitsPerSample // coding method + predictor warm-up
            for (group in 0 until groups) {
                var groupSum = 0L
                var groupCount = 0
                val base = group * per
                for (p in base until base + per) {
                    groupSum += sums[p]
                    groupCount += resolved[p]
                }
                var k = 0
                // Raises k while the mean folded value is at least 2^(k+1), staying within the
                // 4-bit field. Sixteen values summing to 100 stop at k = 2 and cost 4 + 3·16 + 25
                // = 77 bits.
                while (k < 14 && groupCount.toLong() shl (k + 1) <= groupSum) k++
                params[group] = k
                // Per group: a 4-bit parameter, then for each value a stop bit and k low bits,
                // plus unary quotients approximated by the sum shifted right by k.
                bits += 4 + (k + 1).toLong() * groupCount + (groupSum shr k)
            }
            if (bits < bestBits) {
                bestBits = bits
                bestPartitionOrder = candidate
                bestParams = params
            }
        }
        return Plan(Plan.FIXED, order, bestPartitionOrder, bestParams, bestBits)
    }

    private fun writeSubframe(values: IntArray, count: Int, bitsPerSample: Int, plan: Plan) {
        // Masking writes negative values in two's complement at the subframe's width, for example
        // 17 bits for side.
        val mask = (1L shl bitsPerSample) - 1
        if (plan.kind == Plan.CONSTANT) {
            frame.bits(0, 8)
            frame.bits(values[0].toLong() and mask, bitsPerSample)
            return
        }
        if (plan.kind == Plan.VERBATIM) {
            frame.bits(2, 8)
            for (n in 0 until count) frame.bits(values[n].toLong() and mask, bitsPerSample)
            return
        }
        // Fixed-predictor subframe type carrying its order, shifted left past a zero wasted-bits
        // flag.
        frame.bits(((8 + plan.order) shl 1).toLong(), 8)
        for (n in 0 until plan.order) frame.bits(values[n].toLong() and mask, bitsPerSample)
        // Regenerated because planning the later channels overwrote the scratch array.
        residual(values, count, plan.order, residualScratch)
        frame.bits(0, 2) // Rice 4-bit params
        frame.bits(plan.partitionOrder.toLong(), 4)
        val partitions = 1 shl plan.partitionOrder
        val partitionSize = count shr plan.partitionOrder
        var index = 0
        for (partition in 0 until partitions) {
            val length = if (partition == 0) partitionSize - plan.order else partitionSize
            val parameter = plan.params[partition]
            frame.bits(parameter.toLong(), 4)
            for (n in 0 until length) {
                val value = residualScratch[index++]
                val folded = (value shr 31) xor (value shl 1) // zigzag
                // Writes the quotient in unary as zeros ended by a one, then the remainder in
                // parameter bits.
                frame.unary(folded ushr parameter)
                if (parameter > 0) frame.bits((folded and ((1 shl parameter) - 1)).toLong(), parameter)
            }
        }
    }

    /**
     * Packs values MSB-first into a growing byte buffer. The accumulator keeps fewer than 8
     * pending bits between calls, so widths well beyond the 36 used here fit.
     */
    private class BitWriter {
        private var buffer = ByteArray(32 * 1024)
        private var length = 0
        private var accumulator = 0L
        private var count = 0

        fun reset() { length = 0; accumulator = 0; count = 0 }
        /**
         * Returns the backing array itself, which is valid only up to size().
         */
        fun bytes(): ByteArray = buffer
        fun size(): Int = length

        fun bits(value: Long, width: Int) {
            if (width == 0) return
            // Only the low width bits of value are taken.
            accumulator = (accumulator shl width) or (value and ((1L shl width) - 1))
            count += width
            while (count >= 8) {
                count -= 8
                put(((accumulator shr count) and 0xff).toInt())
            }
        }

        fun unary(zeros: Int) {
            var remaining = zeros
            // Splits long runs so that no single call writes more than 32 zeros plus the stop bit.
            while (remaining >= 32) { bits(0, 32); remaining -= 32 }
            bits(1, remaining + 1)
        }

        fun align() {
            if (count > 0) bits(0, 8 - count)
        }

        private fun put(value: Int) {
            // Doubles when full; the buffer is kept across frames, so it only grows.
            if (length == buffer.size) buffer = buffer.copyOf(buffer.size * 2)
            buffer[length++] = value.toByte()
        }
    }

    companion object {
        /**
         * CRC-8 with polynomial 0x07 and a zero start value, computed over the frame header bytes.
         */
        private fun crc8(data: ByteArray, length: Int): Int {
            var crc = 0
            for (index in 0 until length) {
                crc = CRC8[crc xor (data[index].toInt() and 0xff)]
            }
            return crc
        }

        /**
         * CRC-16 with polynomial 0x8005, a zero start value and MSB-first order, computed over the
         * whole frame before its own CRC.
         */
        private fun crc16(data: ByteArray, length: Int): Int {
            var crc = 0
            for (index in 0 until length) {
                crc = ((crc shl 8) and 0xffff) xor
                    CRC16[(crc shr 8) xor (data[index].toInt() and 0xff)]
            }
            return crc
        }

        /**
         * Both tables are built at class load by shifting each byte value through eight rounds of
         * its polynomial.
         */
        private val CRC8 = IntArray(256) { entry ->
            var crc = entry
            repeat(8) { crc = if (crc and 0x80 != 0) (crc shl 1) xor 0x07 else crc shl 1 }
            crc and 0xff
        }

        private val CRC16 = IntArray(256) { entry ->
            var crc = entry shl 8
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x8005 else crc shl 1 }
            crc and 0xffff
        }
    }
}
