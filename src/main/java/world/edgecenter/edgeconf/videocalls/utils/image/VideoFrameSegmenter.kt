/*
 * Wraps an ML Kit selfie segmenter in stream mode and keeps the most recent mask it produced.
 * isSegmentationInProgress allows only one process request at a time. On success the mask is
 * stored and the flag cleared; on failure the error is logged and the flag cleared. The callback
 * variant gets a fresh mask when its own request finishes, or the cached mask right away if a
 * request is already running. The returning variant starts a request when idle and returns the
 * cached mask, which is null until the first success.
 */
package world.edgecenter.edgeconf.videocalls.utils.image

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import world.edgecenter.edgeconf.videocalls.logger.LLog

internal class VideoFrameSegmenter {

    companion object {
        private const val TAG = "SegmenterUtils"
    }

    private val segmenterOptions = SelfieSegmenterOptions.Builder()
        .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
        .build()
    private val segmenter = Segmentation.getClient(segmenterOptions)

    private var isSegmentationInProgress = false
    /**
     * Shared by both variants, so a mask from either kind of request is served to the other.
     */
    private var segmentationMask: SegmentationMask? = null

    fun getSegmentationMask(inputImage: InputImage, callback: (SegmentationMask) -> Unit) {
        if (!isSegmentationInProgress) {
            segmentation(inputImage, callback)
        } else {
            // With no cached mask yet, the callback is never invoked for this call.
            segmentationMask?.let(callback)
        }
    }

    private fun segmentation(inputImage: InputImage, callback: (SegmentationMask) -> Unit) {
        isSegmentationInProgress = true
        segmenter
            .process(inputImage)
            .addOnSuccessListener { mask ->
                segmentationMask = mask
                // The callback runs before the flag is cleared, so a call made from inside it only
                // receives the cached mask.
                callback(mask)
                isSegmentationInProgress = false
            }
            .addOnFailureListener { exception ->
                LLog.d(TAG, exception.message!!)
                isSegmentationInProgress = false
            }
    }

    // Starts a new segmentation if none is running and returns the last available mask.
    internal fun getSegmentationMask(inputImage: InputImage): SegmentationMask? {
        if (!isSegmentationInProgress) {
            isSegmentationInProgress = true
            segmenter
                .process(inputImage)
                .addOnSuccessListener { mask ->
                    segmentationMask = mask
                    isSegmentationInProgress = false
                }
                .addOnFailureListener { exception ->
                    LLog.d(TAG, exception.message!!)
                    isSegmentationInProgress = false
                }
        }
        // The mask returned comes from the last finished request, not from this inputImage.
        return segmentationMask
    }
}
