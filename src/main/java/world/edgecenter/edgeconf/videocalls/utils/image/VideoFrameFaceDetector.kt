/*
 * Tells whether a face is visible in a WebRTC video stream by running ML Kit face detection on
 * only a sample of the frames. Each hasFace call counts one frame. Once the count reaches the
 * interval and no detection is pending, the frame is turned into a bitmap and submitted
 * asynchronously. The listeners later update the shared hasFace flag and clear
 * isDetectingInProgress, so callers get the last finished result, which may lag behind the current
 * frame.
 */
package world.edgecenter.edgeconf.videocalls.utils.image

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import org.webrtc.VideoFrame
import world.edgecenter.edgeconf.videocalls.logger.LLog

internal class VideoFrameFaceDetector @JvmOverloads constructor(
    initialHasFace: Boolean = false,
    private var faceDetectingFrameInterval: Int = 40
) {

    companion object {
        private const val TAG = "FaceDetectionUtils"
    }

    private val detectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
        .build()
    private val faceDetector = FaceDetection.getClient(detectorOptions)
    private val frameConverter = VideoFrameConverter()

    private var hasFace = initialHasFace

    private var frameCount = 0
    private var isDetectingInProgress = false

    // Runs detection only every faceDetectingFrameInterval frames and returns the last known result.
    fun hasFace(frame: VideoFrame, rotation: Int): Boolean {
        // The counter keeps growing while a detection is pending, so the first frame after it
        // finishes starts the next one at once.
        frameCount++
        if (frameCount >= faceDetectingFrameInterval && !isDetectingInProgress) {
            detectFace(frame, rotation)
            frameCount = 0
        }
        return hasFace
    }

    fun release() {
        faceDetector.close()
    }

    private fun detectFace(frame: VideoFrame, rotation: Int) {
        isDetectingInProgress = true
        val bitmap = frameConverter.frameToBitmap(frame)
        val inputImage = InputImage.fromBitmap(bitmap, rotation)
        faceDetector
            .process(inputImage)
            .addOnSuccessListener { faces ->
                hasFace = faces.isNotEmpty()
                // Clearing the flag in both listeners lets hasFace schedule detection again.
                isDetectingInProgress = false
            }
            .addOnFailureListener { e ->
                LLog.d(TAG, "face detector failed: ${e.message}")
                isDetectingInProgress = false
            }
    }
}
