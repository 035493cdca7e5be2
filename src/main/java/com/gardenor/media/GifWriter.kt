/*
 * Encodes an animated GIF89a file as a stream. The constructor writes the header, global colour
 * table and optional loop extension; each writeFrame call appends a graphics control extension, a
 * full-canvas image descriptor and LZW data for one frame of palette indices; and finish writes
 * the trailer. Calls must follow that order. Each descriptor claims the whole width × height
 * canvas, and the constructor's palette fixes the transparency flag for every frame.
 */
package com.gardenor.media

import java.io.OutputStream

/**
 * GIF89a encoder writing straight to the output stream; nothing here holds the whole animation,
 * only one frame at a time.
 *
 * Every frame uses the global palette; when the palette is marked transparent, index 0 is the
 * transparency slot, so transparency is just a graphics-control-extension flag.
 * LZW follows the classic dictionary formulation (clear on overflow) with codes packed LSB-first and
 * sub-blocks of at most 255 bytes.
 */
class GifWriter(
    private val output: OutputStream,
    private val width: Int,
    private val height: Int,
    private val palette: GifPalette,
    loop: Boolean,
) {
    init {
        output.write("GIF89a".toByteArray(Charsets.US_ASCII))
        putShort(width)
        putShort(height)
        output.write(0xF7)                         // global colour table flag, 8-bit depth, 256 entries
        output.write(0)                            // background: index 0
        output.write(0)                            // pixel aspect ratio: none
        // Always 768 bytes, the 256 three-byte entries announced by the packed byte above.
        output.write(palette.rgb, 0, 768)

        if (loop) {                                // NETSCAPE2.0: loop forever
            output.write(0x21); output.write(0xFF); output.write(0x0B)
            output.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
            output.write(0x03); output.write(0x01)
            putShort(0)
            output.write(0)
        }
    }

    fun writeFrame(indices: ByteArray, delayCentiseconds: Int) {
        output.write(0x21); output.write(0xF9); output.write(0x04)
        // Transparent: restore to background plus transparency flag; opaque: leave frame in place.
        output.write(if (palette.transparent) 0x09 else 0x04)
        // The delay field is 16 bits, so values are clamped to 0–65535 hundredths of a second.
        putShort(delayCentiseconds.coerceIn(0, 0xFFFF))
        output.write(0)                            // transparent colour index (only meaningful when flagged)
        output.write(0)                            // block terminator
        output.write(0x2C)                         // image descriptor
        putShort(0); putShort(0)                   // left, top
        putShort(width); putShort(height)
        output.write(0)                            // no local table, no interlace
        // 8 fits 256 palette indices: the clear code is 256, end-of-information is 257, and codes
        // start 9 bits wide.
        output.write(8)                            // LZW minimum code size
        lzw(indices)
    }

    fun finish() {
        // Only the first call writes the trailer, so repeated calls write nothing.
        if (finished) return
        finished = true
        output.write(0x3B)
        output.flush()
    }

    private var finished = false

    private fun putShort(value: Int) {
        output.write(value and 0xFF)
        output.write(value shr 8 and 0xFF)
    }

    /**
     * Builds strings as (prefix code, next index) pairs in an open-addressed table. Whenever a
     * pair is new it emits the code for the longest known string, and once 4096 codes exist it
     * resets the dictionary with a clear code.
     */
    private fun lzw(indices: ByteArray) {
        val tableSize = 8209
        // prefix holds each slot's pair key, or -1 when empty, and codes holds the code assigned
        // to that key. Keys fit in 20 bits because prefix codes stay below 4096.
        val prefix = IntArray(tableSize) { -1 }    // key: (code << 8) | index
        val codes = IntArray(tableSize)

        val packer = BlockPacker(output)
        val clear = 256
        var codeSize = 9
        var nextCode = clear + 2

        fun emit(code: Int) {
            packer.put(code, codeSize)
            // Width grows after a code is written once nextCode has reached the current limit. For
            // example, with nextCode at 512 that code goes out at 9 bits and later codes use 10.
            // Width stops at 12.
            if (nextCode >= 1 shl codeSize && codeSize < 12) codeSize++
        }

        // The stream opens with a clear code so decoding starts from a fresh 9-bit table.
        packer.put(clear, codeSize)

        if (indices.isNotEmpty()) {
            // current is the code of the string matched so far; a single index is its own code.
            var current = indices[0].toInt() and 0xFF
            for (i in 1 until indices.size) {
                val next = indices[i].toInt() and 0xFF
                val key = current shl 8 or next
                // Open-addressed probe: the table has about twice as many slots as there are codes,
                // so it stays sparse enough that this is a couple of steps on average.
                var slot = (key * 0x9E3779B1.toInt() ushr 15).mod(tableSize)
                // Probing ends at the key or at an empty slot. Empty slots always remain, because
                // at most 3838 codes are stored in 8209 slots.
                while (prefix[slot] != -1 && prefix[slot] != key) slot = (slot + 1) % tableSize
                if (prefix[slot] == key) {
                    current = codes[slot]
                } else {
                    emit(current)
                    // At 4096 the table is full. A clear code is written at the current 12-bit
                    // width, and the dictionary and width restart as at the beginning.
                    if (nextCode < 4096) {
                        prefix[slot] = key
                        codes[slot] = nextCode++
                    } else {
                        packer.put(clear, codeSize)
                        prefix.fill(-1)
                        nextCode = clear + 2
                        codeSize = 9
                    }
                    current = next
                }
            }
            // Writes the final pending string. With empty input only the clear and end codes go
            // out.
            emit(current)
        }
        // End-of-information code 257 comes next, then the packer writes any leftover bits and the
        // zero-length terminator.
        packer.put(clear + 1, codeSize)
        packer.finish()
    }

    /** Packs variable-width codes LSB-first into 255-byte sub-blocks. */
    private class BlockPacker(private val output: OutputStream) {
        /**
         * Pending bits not yet forming a whole byte. At most 7 remain between puts, so adding a
         * 12-bit code needs at most 19 bits and fits in an Int.
         */
        private var bits = 0
        private var bitCount = 0
        private val block = ByteArray(255)
        private var length = 0

        fun put(code: Int, width: Int) {
            bits = bits or (code shl bitCount)
            bitCount += width
            while (bitCount >= 8) {
                add(bits and 0xFF)
                bits = bits ushr 8
                bitCount -= 8
            }
        }

        private fun add(value: Int) {
            block[length++] = value.toByte()
            // Each sub-block is a length byte followed by up to 255 data bytes, so a full buffer
            // is written out at once.
            if (length == 255) flushBlock()
        }

        private fun flushBlock() {
            // Skips empty blocks, since a zero length byte would read as the terminator.
            if (length == 0) return
            output.write(length)
            output.write(block, 0, length)
            length = 0
        }

        fun finish() {
            // A partial last byte goes out with zero high bits.
            if (bitCount > 0) add(bits and 0xFF)
            bits = 0; bitCount = 0
            flushBlock()
            output.write(0)                        // block terminator
        }
    }
}
