/*
 * Builds one 256-entry GIF palette for a whole animation and maps frames onto it. Callers feed
 * every frame through add first, which counts opaque pixels into a shared 32768-bin histogram
 * keyed by 5 bits per channel. palette then runs median cut over the occupied bins, and map
 * converts each frame's pixels to palette indices, optionally with Floyd–Steinberg error
 * diffusion. The histogram is the only state kept between calls, so palette reflects exactly the
 * frames added before it. The same channel weights (3 red, 4 green, 2 blue) drive both box
 * splitting and nearest-colour matching.
 */
package com.gardenor.media

/**
 * Palette construction and error-diffused mapping for one GIF. The palette is fixed for the whole
 * animation, since a GIF frame can only reuse the global one: every frame's colours are folded into
 * a single 5-5-5 histogram first (one pass per frame, constant memory), then median cut splits it,
 * always cutting the box with the most pixels along its widest channel until 255 (or 256) boxes
 * remain. Box average colours become the palette.
 */
class GifQuantizer {

    /**
     * One counter per 15-bit key from key(), with red in bits 10–14, green in 5–9 and blue in 0–4.
     * Nothing here clears it, so counts accumulate across every add call on this instance.
     */
    val histogram = IntArray(32768)

    /** Adds one frame to the shared histogram, sampling every [step]-th row. */
    fun add(source: PixelRows, step: Int = 1) {
        val w = source.width
        val row = IntArray(w)
        var y = 0
        // Only rows 0, step, 2·step and so on are counted; with step 3 and height 10 that is rows
        // 0, 3, 6 and 9.
        while (y < source.height) {
            source.readRow(y, row)
            for (x in 0 until w) {
                val p = row[x]
                if (p ushr 24 >= 128) histogram[key(p)]++   // transparent pixels never take part in the palette
            }
            y += step
        }
    }

    /** True when any pixel of the frame is transparent, i.e. index 0 must stay the transparency slot. */
    fun hasTransparency(source: PixelRows): Boolean {
        val w = source.width
        val row = IntArray(w)
        for (y in 0 until source.height) {
            source.readRow(y, row)
            // Every row is scanned, and the scan stops at the first pixel with alpha below 128,
            // the same threshold that add and map use.
            for (x in 0 until w) if (row[x] ushr 24 < 128) return true
        }
        return false
    }

    /**
     * Builds the palette from the histogram as it stands. With transparent set, slot 0 keeps its
     * zero bytes for transparency and boxes fill slots 1 to 255.
     */
    fun palette(transparent: Boolean): GifPalette {
        val maxBoxes = if (transparent) 255 else 256

        var distinct = 0
        for (count in histogram) if (count > 0) distinct++
        val colors = IntArray(distinct)
        var n = 0
        // colors lists every occupied key in ascending order, and n ends up as the number of
        // distinct 5-5-5 colours seen.
        for (color in histogram.indices) if (histogram[color] > 0) colors[n++] = color

        // Boxes are ranges over `colors` plus the pixel total their range covers.
        val boxStart = ArrayList<Int>()
        val boxEnd = ArrayList<Int>()      // exclusive
        val boxTotal = ArrayList<Long>()

        // With an empty histogram no box is created, the split loop finds nothing to split, and
        // every palette entry stays zero.
        if (n > 0) {
            boxStart.add(0); boxEnd.add(n); boxTotal.add(total(colors, 0, n))
        }

        // Each pass turns one box into two, so the loop stops at maxBoxes or earlier, once every
        // box holds a single colour (at most n boxes).
        while (boxStart.size < maxBoxes) {
            // Split the most populated splittable box.
            var best = -1
            for (b in boxTotal.indices) {
                // Only boxes covering two or more keys can be split. Among them the largest pixel
                // total wins, and a tie goes to the lower box index.
                if (boxEnd[b] - boxStart[b] > 1 && (best < 0 || boxTotal[b] > boxTotal[best])) best = b
            }
            if (best < 0) break

            val start = boxStart[best]
            val end = boxEnd[best]

            // Minimums start at 31 and maximums at 0, the extremes of a 5-bit channel, so the
            // first colour sets both.
            var rMin = 31; var rMax = 0; var gMin = 31; var gMax = 0; var bMin = 31; var bMax = 0
            for (k in start until end) {
                val c = colors[k]
                val r = c shr 10; val g = c shr 5 and 31; val b = c and 31
                if (r < rMin) rMin = r; if (r > rMax) rMax = r
                if (g < gMin) gMin = g; if (g > gMax) gMax = g
                if (b < bMin) bMin = b; if (b > bMax) bMax = b
            }

            // Channel ranges are weighted before picking the one to cut along.
            val rSpan = (rMax - rMin) * 3
            val gSpan = (gMax - gMin) * 4
            val bSpan = (bMax - bMin) * 2
            // Ties favour green, then red. For raw spans r 10, g 5, b 12 the weighted values are
            // 30, 20 and 24, so red is chosen.
            val major = when {
                gSpan >= rSpan && gSpan >= bSpan -> 1
                rSpan >= bSpan -> 0
                else -> 2
            }
            // Order by the chosen channel, then cut where the running count crosses half the box total.
            val ordered = (start until end).map { colors[it] }.sortedBy { when (major) { 0 -> it shr 10; 1 -> it shr 5 and 31; else -> it and 31 } }
            // Writing the sorted run back keeps every box a contiguous range of colors for later
            // splits and averaging.
            for (i in ordered.indices) colors[start + i] = ordered[i]

            val half = boxTotal[best] / 2
            var acc = 0L
            // cut starts at start + 1 and never passes end - 1, so both halves keep at least one
            // colour. For counts 10, 1, 1, 1 the total is 13 and half is 6; the first colour alone
            // reaches 10, so the lower box gets one colour and the upper box three.
            var cut = start + 1
            while (cut < end - 1) {
                acc += histogram[colors[cut - 1]]
                if (acc >= half) break
                cut++
            }
            // New box above `cut`; the original box keeps the lower range.
            boxEnd[best] = cut; boxTotal[best] = total(colors, start, cut)
            boxStart.add(cut); boxEnd.add(end); boxTotal.add(total(colors, cut, end))
        }

        // Average each box into one palette entry, weighted by the pixels it represents.
        val rgb = ByteArray(3 * 256)
        // Box b goes to slot first + b. There are never more than maxBoxes boxes, so the highest
        // slot used is 255, and unused slots stay zero.
        val first = if (transparent) 1 else 0
        for (b in boxStart.indices) {
            val start = boxStart[b]; val end = boxEnd[b]
            var r = 0L; var g = 0L; var bl = 0L; var pixels = 0L
            for (k in start until end) {
                val c = colors[k]; val count = histogram[c].toLong()
                r += (c shr 10) * count
                g += (c shr 5 and 31) * count
                bl += (c and 31) * count
                pixels += count
            }
            // Avoids dividing by zero. A box made of occupied keys always has a positive count.
            if (pixels == 0L) pixels = 1
            val i = (first + b) * 3
            rgb[i] = expand(r.toDouble() / pixels)
            rgb[i + 1] = expand(g.toDouble() / pixels)
            rgb[i + 2] = expand(bl.toDouble() / pixels)
        }
        return GifPalette(rgb, transparent)
    }

    /**
     * Sums histogram counts over colors[start until end], accumulating in a Long.
     */
    private fun total(colors: IntArray, start: Int, end: Int): Long {
        var sum = 0L
        for (k in start until end) sum += histogram[colors[k]]
        return sum
    }

    /**
     * Maps [source] to palette indices with Floyd–Steinberg diffusion.
     * Error-carrying arrays are two rows (current + next). Palette matches are cached by 5-5-5 key.
     * [task] is checked every 64 rows; pass null where there is no task to check.
     */
    fun map(source: PixelRows, palette: GifPalette, dither: Boolean, task: ConvertTask? = null): ByteArray {
        val w = source.width
        val h = source.height
        // One index byte per pixel in row-major order: pixel (x, y) lands at y * w + x.
        val out = ByteArray(w * h)
        // -1 marks an unfilled key. A key's first lookup runs nearest on that pixel's full 8-bit
        // value, and later pixels in the same 5-5-5 bucket reuse that index. The cache lives for
        // this call only, so it always matches the palette passed in.
        val cache = IntArray(32768) { -1 }
        val row = IntArray(w)
        // Each error row holds three ints per pixel plus one padding pixel on each side, so pixel
        // x lives at (x + 1) * 3. Spreads from edge pixels land in padding that is never read as a
        // real pixel.
        var cur = IntArray(3 * (w + 2))
        var nxt = IntArray(3 * (w + 2))

        for (y in 0 until h) {
            // With a task, check runs on rows 0, 64, 128 and so on; with null nothing is called.
            if (y % 64 == 0) task?.check()
            source.readRow(y, row)
            // nxt still holds the row consumed two rows back after the last swap, so it must be
            // cleared before this row spreads into it.
            nxt.fill(0)
            for (x in 0 until w) {
                val p = row[x]
                // Index 0 is used only when the palette reserves it. On an opaque palette,
                // transparent pixels are mapped by their colour channels like any other. Pixels
                // skipped here spread no error.
                if (p ushr 24 < 128 && palette.transparent) {
                    out[y * w + x] = 0; continue
                }
                var r = p shr 16 and 0xFF; var g = p shr 8 and 0xFF; var b = p and 0xFF
                if (dither) {
                    val e = (x + 1) * 3
                    // Stored error is 16 times the real amount, because spread multiplies by the
                    // weights 7, 3, 5 and 1; dividing here applies the /16. For example, a
                    // left-hand error of 10 is stored as 70 and adds 70 / 16 = 4.
                    r = (r + cur[e] / 16).coerceIn(0, 255)
                    g = (g + cur[e + 1] / 16).coerceIn(0, 255)
                    b = (b + cur[e + 2] / 16).coerceIn(0, 255)
                }
                val key = (r shr 3) shl 10 or ((g shr 3) shl 5) or (b shr 3)
                var idx = cache[key]
                if (idx < 0) {
                    idx = nearest(palette, r, g, b)
                    cache[key] = idx
                }
                out[y * w + x] = idx.toByte()
                if (dither) {
                    // Error is taken against the colour actually chosen, using the clamped,
                    // dithered input, so any overshoot removed by clamping is not carried on.
                    val pi = idx * 3
                    val er = r - (palette.rgb[pi].toInt() and 0xFF)
                    val eg = g - (palette.rgb[pi + 1].toInt() and 0xFF)
                    val eb = b - (palette.rgb[pi + 2].toInt() and 0xFF)
                    val e = (x + 1) * 3
                    // Weights of 7/16 go right on this row, and 3/16, 5/16 and 1/16 go below-left,
                    // below and below-right.
                    spread(cur, e + 3, er, eg, eb, 7)
                    spread(nxt, e - 3, er, eg, eb, 3)
                    spread(nxt, e, er, eg, eb, 5)
                    spread(nxt, e + 3, er, eg, eb, 1)
                }
            }
            // Swapping reuses both arrays: the next row reads what this row pushed down.
            val t = cur; cur = nxt; nxt = t
        }
        return out
    }

    private fun spread(buf: IntArray, i: Int, r: Int, g: Int, b: Int, weight: Int) {
        buf[i] += r * weight
        buf[i + 1] += g * weight
        buf[i + 2] += b * weight
    }

    private fun nearest(palette: GifPalette, r: Int, g: Int, b: Int): Int {
        var best = palette.offset
        var bestDist = Int.MAX_VALUE
        // Linear search over slots from palette.offset to 255 using weighted squared distance. The
        // first slot at the smallest distance wins, and an exact match stops the search early.
        for (index in palette.offset until 256) {
            val i = index * 3
            val dr = r - (palette.rgb[i].toInt() and 0xFF)
            val dg = g - (palette.rgb[i + 1].toInt() and 0xFF)
            val db = b - (palette.rgb[i + 2].toInt() and 0xFF)
            // Same channel weights as used when splitting boxes.
            val dist = dr * dr * 3 + dg * dg * 4 + db * db * 2
            if (dist < bestDist) {
                bestDist = dist
                best = index
                if (dist == 0) break
            }
        }
        return best
    }

    /** Expands a 5-bit channel average back to 0–255. */
    private fun expand(value: Double): Byte = (java.lang.Math.round(value * 255 / 31)).coerceIn(0L, 255L).toByte()

    /**
     * Drops the low 3 bits of each channel. For 0xFFC86420 this gives r 25, g 12 and b 4, so the
     * key is 25·1024 + 12·32 + 4 = 25988.
     */
    private fun key(argb: Int): Int {
        val r = argb shr 16 and 0xFF shr 3
        val g = argb shr 8 and 0xFF shr 3
        val b = argb and 0xFF shr 3
        return (r shl 10) or (g shl 5) or b
    }
}
