/*
 * Blurs or replaces the background of WebRTC video frames using a selfie segmentation mask, and
 * passes the result to a sink callback. Both entry points convert the frame to a bitmap and take
 * the segmenter's latest mask. The converter then composites the frame over either a blurred copy
 * of itself or a supplied image rotated to match the frame. While one call runs, isApplyingBg
 * makes any other call return without invoking the sink, so that frame is dropped. When no mask
 * exists yet, the original frame is sent unchanged.
 */
package world.edgecenter.edgeconf.videocalls.utils.image

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.mlkit.vision.common.InputImage
import org.webrtc.VideoFrame
import world.edgecenter.edgeconf.videocalls.logger.LLog

object VideoFrameProcessor {

    private const val TAG = "VideoFrameProcessor"

    private val segmenter = VideoFrameSegmenter()
    private val converter = VideoFrameConverter()

    /**
     * Holds the last background passed in, compared by reference so that it is only rotated again
     * when the image or the rotation changes.
     */
    private var cachedBgImage: Bitmap? = null
    private var rotatedBgImage: Bitmap? = null
    private var frameRotation: Int? = null
    private var isApplyingBg = false

    /**
     * The matrix rotates by the negative angle: a frame rotation of 90 turns the image by -90
     * degrees, which swaps its width and height. Filtering is on for smoother scaling.
     */
    private fun rotate(source: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(-degrees.toFloat())
        return Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            matrix,
            true,
        )
    }

    fun applyBlurToFrame(frame: VideoFrame, blurRadius: Int = 45, sink: (VideoFrame) -> Unit) {
        if (!isApplyingBg) {
            isApplyingBg = true
            val startFrameToBitmapTime = System.currentTimeMillis()
            val frameBitmap = converter.frameToBitmap(frame)
            LLog.d(TAG, "-----------------------------------------------------")
            LLog.d(TAG, "time to convert videoFrame to bitmap: ${System.currentTimeMillis() - startFrameToBitmapTime} ms")
            val startGettingMaskTime = System.currentTimeMillis()
            // The bitmap is passed with rotation 0. Because the segmenter returns its cached mask,
            // the mask can come from an earlier frame.
            val mask =
                    segmenter.getSegmentationMask(InputImage.fromBitmap(frameBitmap, 0)) ?:
                    run {
                        // The flag must be cleared before the early return, otherwise every later
                        // call would be skipped.
                        sink(frame)
                        isApplyingBg = false
                        return
                    }
            LLog.d(TAG, "time of getting mask for videoFrame: ${System.currentTimeMillis() - startGettingMaskTime} ms")
            val startBlurringFrameTime = System.currentTimeMillis()
            // The blurred background is built from the frame itself, so it changes with every
            // processed frame.
            val blurredFrameBitmap = converter.frameToBlurredBitmap(frame, blurRadius)
            LLog.d(TAG, "time of blurring videoFrame: ${System.currentTimeMillis() - startBlurringFrameTime} ms")
            val startApplyingBgTime = System.currentTimeMillis()
            val processedFrame = converter.applyBackgroundToFrame(
                frameBitmap = frameBitmap,
                frameRotation = frame.rotation,
                frameTimeStampsNs = frame.timestampNs,
                bgImageBitmap = blurredFrameBitmap,
                mask = mask
            )
            LLog.d(TAG, "time of applying virutal-bg for videoFrame: ${System.currentTimeMillis() - startApplyingBgTime} ms")
            LLog.d(TAG, "-----------------------------------------------------")
            sink(processedFrame)
            isApplyingBg = false
        }
    }

    fun applyBackgroundToFrame(frame: VideoFrame, bgImage: Bitmap, sink: (VideoFrame) -> Unit) {
        if (!isApplyingBg) {
            isApplyingBg = true
            // The rotated background is cached until the image or the frame rotation changes.
            if (cachedBgImage !== bgImage || frameRotation == null || frameRotation != frame.rotation) {
                cachedBgImage = bgImage
                frameRotation = frame.rotation
                rotatedBgImage = rotate(bgImage, frame.rotation)
            }
            val startFrameToBitmapTime = System.currentTimeMillis()
            val frameBitmap = converter.frameToBitmap(frame)
            LLog.d(TAG, "time to convert videoFrame to bitmap: ${System.currentTimeMillis() - startFrameToBitmapTime} ms")
            val startGettingMaskTime = System.currentTimeMillis()
            val mask =
                    segmenter.getSegmentationMask(InputImage.fromBitmap(frameBitmap, 0)) ?:
                    run {
                        sink(frame)
                        isApplyingBg = false
                        return
                    }
            LLog.d(TAG, "time of getting mask for videoFrame: ${System.currentTimeMillis() - startGettingMaskTime} ms")

            // After the caching block rotatedBgImage is set, so this fallback only forwards the
            // original frame and clears the flag.
            val bgBitmap = rotatedBgImage ?: return sink(frame).also { isApplyingBg = false }
            val startApplyingBgTime = System.currentTimeMillis()
            val processedFrame = converter.applyBackgroundToFrame(
                frameBitmap = frameBitmap,
                frameRotation = frame.rotation,
                frameTimeStampsNs = frame.timestampNs,
                bgImageBitmap = bgBitmap,
                mask = mask
            )
            LLog.d(TAG, "time of applying virutal-bg for videoFrame: ${System.currentTimeMillis() - startApplyingBgTime} ms")
            sink(processedFrame)
            // Unlike the early returns, this path reaches here only after the sink has the
            // composited frame.
            isApplyingBg = false
        }
    }
}
