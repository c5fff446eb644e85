// Stand-in for libyuv-android's ArgbBuffer: 4 bytes per pixel, B, G, R, A in memory (libyuv's
// "ARGB" names the little-endian word). The blur is a plain box blur done in Kotlin.
package io.github.crow_misia.libyuv

import java.nio.ByteBuffer

class ArgbBuffer private constructor(val width: Int, val height: Int) {
    internal val buffer: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4)

    fun convertTo(dst: AbgrBuffer) {
        require(dst.width == width && dst.height == height) { "size mismatch" }
        for (o in 0 until width * height * 4 step 4) {
            dst.put(o, buffer.get(o + 2), buffer.get(o + 1), buffer.get(o), buffer.get(o + 3))
        }
    }

    /**
     * Box blur into dst: each channel (alpha too) becomes the mean over the (2 * radius + 1)
     * square around the pixel; near the edges only the part inside the image counts.
     * Done as a horizontal then a vertical pass.
     */
    fun drawBlur(dst: ArgbBuffer, width: Int, height: Int, radius: Int) {
        val src = IntArray(width * height * 4) { buffer.u8(it) }
        val rows = IntArray(src.size)
        blurLines(src, rows, width, height, width, 1, radius)
        val cols = IntArray(src.size)
        blurLines(rows, cols, height, width, 1, width, radius)
        for (i in cols.indices) dst.buffer.put(i, cols[i].toByte())
    }

    companion object Factory {
        fun allocate(width: Int, height: Int): ArgbBuffer = ArgbBuffer(width, height)
    }
}

/**
 * Means over a sliding window along each of `lines` lines of `length` pixels; pixel i of line l
 * is at index l * lineStep + i * step (in pixels, 4 channels each).
 */
private fun blurLines(src: IntArray, dst: IntArray, length: Int, lines: Int, lineStep: Int, step: Int, radius: Int) {
    val sums = IntArray(length + 1)
    for (line in 0 until lines) {
        for (c in 0 until 4) {
            for (i in 0 until length) sums[i + 1] = sums[i] + src[(line * lineStep + i * step) * 4 + c]
            for (i in 0 until length) {
                val lo = maxOf(0, i - radius)
                val hi = minOf(length - 1, i + radius)
                val n = hi - lo + 1
                dst[(line * lineStep + i * step) * 4 + c] = (sums[hi + 1] - sums[lo] + n / 2) / n
            }
        }
    }
}
