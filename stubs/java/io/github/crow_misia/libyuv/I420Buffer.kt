// Stand-in for libyuv-android's I420Buffer: a Y plane and two half-size chroma planes (U, V), with
// the conversion to AbgrBuffer done in plain Kotlin (BT.601, limited range, as libyuv's I420ToABGR).
package io.github.crow_misia.libyuv

import java.nio.ByteBuffer

class I420Buffer private constructor(
    val planeY: PlanePrimitive,
    val planeU: PlanePrimitive,
    val planeV: PlanePrimitive,
    val width: Int,
    val height: Int,
) {
    /** Writes R, G, B and A per pixel; chroma is taken from the 2x2 block the pixel is in. */
    fun convertTo(dst: AbgrBuffer) {
        require(dst.width == width && dst.height == height) { "size mismatch" }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = 298 * (planeY.buffer.u8(y * planeY.rowStride + x) - 16)
                val d = planeU.buffer.u8(y / 2 * planeU.rowStride + x / 2) - 128
                val e = planeV.buffer.u8(y / 2 * planeV.rowStride + x / 2) - 128
                val o = (y * width + x) * 4
                dst.put(
                    o,
                    clampToByte((c + 409 * e + 128) shr 8),
                    clampToByte((c - 100 * d - 208 * e + 128) shr 8),
                    clampToByte((c + 516 * d + 128) shr 8),
                    255.toByte(),
                )
            }
        }
    }

    /** The planes are Java buffers left to the garbage collector; nothing to free. */
    fun close() {}

    companion object Factory {
        fun allocate(width: Int, height: Int): I420Buffer {
            val chromaWidth = (width + 1) / 2
            val chromaSize = chromaWidth * ((height + 1) / 2)
            return I420Buffer(
                PlanePrimitive(width, ByteBuffer.allocateDirect(width * height)),
                PlanePrimitive(chromaWidth, ByteBuffer.allocateDirect(chromaSize)),
                PlanePrimitive(chromaWidth, ByteBuffer.allocateDirect(chromaSize)),
                width,
                height,
            )
        }

        /** Uses the given planes as they are, without copying. */
        fun wrap(
            planeY: PlanePrimitive,
            planeU: PlanePrimitive,
            planeV: PlanePrimitive,
            width: Int,
            height: Int,
        ): I420Buffer = I420Buffer(planeY, planeU, planeV, width, height)
    }
}

internal fun ByteBuffer.u8(index: Int): Int = get(index).toInt() and 0xff

internal fun clampToByte(value: Int): Byte = value.coerceIn(0, 255).toByte()
