/*
 * Converts WebRTC video frames to and from Android bitmaps through libyuv buffers, blurs frames,
 * and composites a frame over a background image using a segmentation mask. Paths into a
 * VideoFrame go bitmap or frame → ABGR → I420 → JavaI420Buffer, and paths out of a frame go frame
 * → I420 → ABGR. The four buffer fields are a cache shared by the methods, and each is reused
 * while the size stays the same. A returned VideoFrame wraps the cached I420 planes, so the next
 * conversion on this instance overwrites them.
 */
package world.edgecenter.edgeconf.videocalls.utils.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.google.mlkit.vision.segmentation.SegmentationMask

import io.github.crow_misia.libyuv.AbgrBuffer
import io.github.crow_misia.libyuv.ArgbBuffer
import io.github.crow_misia.libyuv.I420Buffer
import io.github.crow_misia.libyuv.PlanePrimitive

import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

import world.edgecenter.edgeconf.videocalls.logger.LLog

internal class VideoFrameConverter {
    private var abgrBuffer: AbgrBuffer? = null
    private var argbBuffer: ArgbBuffer? = null
    private var argbBufferBlurred: ArgbBuffer? = null
    private var i420Buffer: I420Buffer? = null

    /**
     * SRC_IN keeps the drawn frame only where the canvas already has alpha, scaling it by that
     * alpha, so the mask bitmap acts as a cut-out.
     */
    private val paint: Paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    /**
     * Returns a new frame with the given rotation and timestamp. The mask must supply at least the
     * frame's width times height pixels, because its colors fill a bitmap of that size.
     */
    fun applyBackgroundToFrame(
        frameBitmap: Bitmap,
        frameRotation: Int,
        frameTimeStampsNs: Long,
        bgImageBitmap: Bitmap,
        mask: SegmentationMask
    ): VideoFrame {
        val outBitmap = applyBackgroundToBitmap(frameBitmap, bgImageBitmap, mask)

        return bitmapToFrame(outBitmap, frameRotation, frameTimeStampsNs)
    }

    private fun applyBackgroundToBitmap(
        frameBitmap: Bitmap,
        bgImageBitmap: Bitmap,
        mask: SegmentationMask
    ): Bitmap {
        val w: Int = frameBitmap.width
        val h: Int = frameBitmap.height

        // The frame bitmap must have a non-null config, or the !! throws. Both new bitmaps reuse
        // that config.
        val maskedFrameBitmap = Bitmap.createBitmap(w, h, frameBitmap.config!!)
        val maskedFrameCanvas = Canvas(maskedFrameBitmap)

        // Seg mask to bitmap with transparent alpha
        val maskBitmap = segmentationMaskToColorsMask(mask)
            .let { Bitmap.createBitmap(it, w, h, frameBitmap.config) }

        // Apply seg mask
        val matrix = Matrix()
        // The mask must be drawn first, so that the SRC_IN paint on the next line clips the frame
        // to it. The background is then drawn below the clipped frame, so only the background
        // shows where the mask alpha is 0.
        maskedFrameCanvas.drawBitmap(maskBitmap, matrix, null)
        maskedFrameCanvas.drawBitmap(frameBitmap, matrix, paint)

        val frameWithBgBitmap = Bitmap.createBitmap(w, h, frameBitmap.config!!)
        val canvas = Canvas(frameWithBgBitmap)
        canvas.drawBitmap(bgImageBitmap, matrix, null)
        canvas.drawBitmap(maskedFrameBitmap, matrix, null)

        return frameWithBgBitmap
    }

    /**
     * Turns each float in the mask into one pixel colour. Values above 0.9 become fully opaque,
     * values above 0.3 partly opaque, and the rest stay 0, fully transparent. Only the alpha
     * channel matters for the SRC_IN clip.
     */
    private fun segmentationMaskToColorsMask(mask: SegmentationMask): IntArray {
        val numPixels = mask.width * mask.height
        val colors = IntArray(numPixels)
        // Rewinding lets the same mask be read again; otherwise a second call would start at the
        // end of the buffer.
        mask.buffer.rewind()
        try {
            for (i in 0 until numPixels) {
                val backgroundLikelihood = mask.buffer.float
                when {
                    backgroundLikelihood > 0.9 -> colors[i] = Color.argb(255, 255, 0, 255)
                    // Alpha rises linearly with the value. For 0.5, 182.9*0.5-36.6+0.5 = 55.35,
                    // truncated to 55. Just above 0.3 gives about 18, and 0.9 gives 128; above 0.9
                    // the first branch jumps to 255.
                    backgroundLikelihood > 0.3 -> colors[i] = Color.argb(
                        (182.9 * backgroundLikelihood - 36.6 + 0.5).toInt(),
                        255,
                        0,
                        255
                    )
                }
            }
        } catch (e: Exception) {
            // If reading fails part-way, the error is logged and the pixels not yet written stay
            // transparent, so the background shows there.
            LLog.d(TAG, "segmentationMaskToColorsMask error \n ${e.message.orEmpty()} \n ${e.stackTrace[0]}")
        }
        return colors
    }

    private fun bitmapToFrame(bitmap: Bitmap, rotation: Int, timestampNs: Long): VideoFrame {
        val abgrBuffer = checkAndAllocateAbgrBuffer(bitmap.width, bitmap.height)
        // copyPixelsToBuffer writes from the buffer's current position, so the reused buffer is
        // rewound to start at byte 0.
        abgrBuffer.asBuffer().apply {
            this.rewind()
        }

        bitmap.copyPixelsToBuffer(abgrBuffer.asBuffer())

        return abgrBufferToFrame(abgrBuffer, bitmap.width, bitmap.height, rotation, timestampNs)
    }

    /**
     * Runs frame → ABGR → ARGB, blurs into a second ARGB buffer, then goes back into the same ABGR
     * buffer and on to I420, copying rotation and timestamp from the input. The lock keeps blur
     * calls on this instance from interleaving on the cached buffers.
     */
    @Synchronized
    fun blurFrame(frame: VideoFrame, blurRadius: Int = 45): VideoFrame {
        val width = frame.buffer.width
        val height = frame.buffer.height

        val argbBuffer = checkAndAllocateArgbBuffer(width, height)
        if (argbBufferBlurred == null) {
            argbBufferBlurred = ArgbBuffer.Factory.allocate(width, height)
        } else {
            if (argbBufferBlurred!!.width != width) {
                argbBufferBlurred = ArgbBuffer.Factory.allocate(width, height)
            }
            if (argbBufferBlurred!!.height != height) {
                argbBufferBlurred = ArgbBuffer.Factory.allocate(width, height)
            }
        }
        val abgrBuffer = frameToAbgrBuffer(frame)
        abgrBuffer.convertTo(argbBuffer)

        argbBuffer.drawBlur(argbBufferBlurred!!, width, height, blurRadius)

        // The blurred pixels overwrite the ABGR buffer that held the unblurred frame, so the next
        // step reads the blurred image.
        argbBufferBlurred!!.convertTo(abgrBuffer)

        return abgrBufferToFrame(abgrBuffer, width, height, frame.rotation, frame.timestampNs)
    }

    /**
     * Uses the same blur pipeline as blurFrame, but returns the result as a bitmap from the cached
     * ABGR buffer instead of an I420 frame.
     */
    @Synchronized
    internal fun frameToBlurredBitmap(frame: VideoFrame, blurRadius: Int = 45): Bitmap {
        val width = frame.buffer.width
        val height = frame.buffer.height

        val argbBuffer = checkAndAllocateArgbBuffer(width, height)
        if (argbBufferBlurred == null) {
            argbBufferBlurred = ArgbBuffer.Factory.allocate(width, height)
        } else {
            if (argbBufferBlurred!!.width != width) {
                argbBufferBlurred = ArgbBuffer.Factory.allocate(width, height)
            }
            if (argbBufferBlurred!!.height != height) {
                argbBufferBlurred = ArgbBuffer.Factory.allocate(width, height)
            }
        }

        val abgrBuffer = frameToAbgrBuffer(frame)
        abgrBuffer.convertTo(argbBuffer)

        argbBuffer.drawBlur(argbBufferBlurred!!, width, height, blurRadius)

        argbBufferBlurred!!.convertTo(abgrBuffer)

        return abgrBuffer.asBitmap()
    }

    fun frameToBitmap(frame: VideoFrame): Bitmap {
        val abgrBuffer = frameToAbgrBuffer(frame)
        return abgrBuffer.asBitmap()
    }

    /**
     * Conversion to ABGR must finish before the wrapper is closed and the WebRTC I420 buffer is
     * released, because the wrapper was built over that buffer's planes.
     */
    private fun frameToAbgrBuffer(frame: VideoFrame): AbgrBuffer {
        val (i420Buffer, frameI420Buffer) = frameToI420Buffer(frame)

        val abgrBuffer = i420BufferToAbgrBuffer(i420Buffer)

        i420Buffer.close()
        frameI420Buffer.release()

        return abgrBuffer
    }

    /**
     * Returns both the libyuv wrapper and the WebRTC buffer, so the caller can close and release
     * each after use. If toI420 returns null, the !! throws.
     */
    private fun frameToI420Buffer(frame: VideoFrame): Pair<I420Buffer, VideoFrame.I420Buffer> {
        val frameBufferI420 = frame.buffer.toI420()!!

        val i420Buffer = I420Buffer.Factory.wrap(
            planeY = PlanePrimitive(
                stride = frameBufferI420.strideY,
                buffer = frameBufferI420.dataY
            ),
            planeU = PlanePrimitive(
                stride = frameBufferI420.strideU,
                buffer = frameBufferI420.dataU
            ),
            planeV = PlanePrimitive(
                stride = frameBufferI420.strideV,
                buffer = frameBufferI420.dataV
            ),
            width = frameBufferI420.width,
            height = frameBufferI420.height
        )

        return Pair(i420Buffer, frameBufferI420)
    }

    private fun i420BufferToAbgrBuffer(i420Buffer: I420Buffer): AbgrBuffer {
        val abgrBuffer = checkAndAllocateAbgrBuffer(i420Buffer.width, i420Buffer.height)

        i420Buffer.convertTo(abgrBuffer)

        return abgrBuffer
    }

    /**
     * Writes the result into the cached I420 buffer, sized to the given width and height.
     */
    private fun abgrBufferToFrame(abgrBuffer: AbgrBuffer, frameWidth: Int, frameHeight: Int, rotation: Int, timestampNs: Long): VideoFrame {
        val i420Buffer = checkAndAllocateI420Buffer(frameWidth, frameHeight)

        abgrBuffer.convertTo(i420Buffer)

        return i420BufferToFrame(i420Buffer, rotation, timestampNs)
    }

    /**
     * The null release callback means releasing the returned frame frees nothing. The planes stay
     * owned by this converter and are overwritten by its next conversion.
     */
    private fun i420BufferToFrame(i420Buffer: I420Buffer, rotation: Int, timestampNs: Long): VideoFrame {
        return VideoFrame(
            JavaI420Buffer.wrap(
                i420Buffer.width, i420Buffer.height,
                i420Buffer.planeY.buffer, i420Buffer.planeY.rowStride,
                i420Buffer.planeU.buffer, i420Buffer.planeU.rowStride,
                i420Buffer.planeV.buffer, i420Buffer.planeV.rowStride,
                null
            ), rotation, timestampNs
        )
    }

    /**
     * If the width differs, the new buffer already has the requested height, so the height check
     * then passes. For example, a cached 640x480 buffer with a 1280x720 request gets one
     * allocation.
     */
    private fun checkAndAllocateAbgrBuffer(frameWidth: Int, frameHeight: Int): AbgrBuffer {
        if (abgrBuffer == null) {
            abgrBuffer = AbgrBuffer.Factory.allocate(frameWidth, frameHeight)
        } else {
            if (abgrBuffer!!.width != frameWidth) {
                abgrBuffer = AbgrBuffer.Factory.allocate(frameWidth, frameHeight)
            }
            if (abgrBuffer!!.height != frameHeight) {
                abgrBuffer = AbgrBuffer.Factory.allocate(frameWidth, frameHeight)
            }
        }
        return abgrBuffer!!
    }

    private fun checkAndAllocateArgbBuffer(frameWidth: Int, frameHeight: Int): ArgbBuffer {
        if (argbBuffer == null) {
            argbBuffer = ArgbBuffer.Factory.allocate(frameWidth, frameHeight)
        } else {
            if (argbBuffer!!.width != frameWidth) {
                argbBuffer = ArgbBuffer.Factory.allocate(frameWidth, frameHeight)
            }
            if (argbBuffer!!.height != frameHeight) {
                argbBuffer = ArgbBuffer.Factory.allocate(frameWidth, frameHeight)
            }
        }
        return argbBuffer!!
    }

    private fun checkAndAllocateI420Buffer(frameWidth: Int, frameHeight: Int): I420Buffer {
        if (i420Buffer == null) {
            i420Buffer = I420Buffer.Factory.allocate(frameWidth, frameHeight)
        } else {
            if (i420Buffer!!.width != frameWidth) {
                i420Buffer = I420Buffer.Factory.allocate(frameWidth, frameHeight)
            }
            if (i420Buffer!!.height != frameHeight) {
                i420Buffer = I420Buffer.Factory.allocate(frameWidth, frameHeight)
            }
        }
        return i420Buffer!!
    }

    companion object {
        const val TAG  = "VideoFrameConverter"
    }
}
