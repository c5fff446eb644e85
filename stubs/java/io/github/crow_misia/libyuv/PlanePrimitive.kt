// Stand-in for libyuv-android's PlanePrimitive: one image plane, its bytes and the distance in
// bytes from one row to the next.
package io.github.crow_misia.libyuv

import java.nio.ByteBuffer

class PlanePrimitive(stride: Int, val buffer: ByteBuffer) {
    val rowStride: Int = stride
}
