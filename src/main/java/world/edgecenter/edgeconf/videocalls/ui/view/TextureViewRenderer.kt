package world.edgecenter.edgeconf.videocalls.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import androidx.annotation.VisibleForTesting
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * A TextureView that is added to a video track as its sink and hands every frame to its renderer.
 * It measures itself from the last frame size and the scaling types.
 */
class TextureViewRenderer : TextureView, VideoSink {
    private val TAG = "TextureViewRenderer"

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    @VisibleForTesting
    internal val renderer = EglRenderer(TAG)
    private val videoLayoutMeasure = RendererCommon.VideoLayoutMeasure()
    private var scalingTypeMatchOrientation = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private var scalingTypeMismatchOrientation = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private var enableFixedSize = false
    private var rendererEvents: RendererCommon.RendererEvents? = null

    /**
     * Written on the frame thread, read on the UI thread; 0 until a frame has arrived since init.
     */
    @Volatile
    private var rotatedFrameWidth = 0
    @Volatile
    private var rotatedFrameHeight = 0

    /**
     * Passes the renderer's events on to the caller's, and lays the view out again when the frame
     * size changes.
     */
    private val events = object : RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            rendererEvents?.onFirstFrameRendered()
        }

        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
            rendererEvents?.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
            val swapped = rotation % 180 != 0
            rotatedFrameWidth = if (swapped) videoHeight else videoWidth
            rotatedFrameHeight = if (swapped) videoWidth else videoHeight
            post {
                updateBufferSize()
                requestLayout()
            }
        }
    }

    fun init(sharedContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents?) {
        this.rendererEvents = rendererEvents
        rotatedFrameWidth = 0
        rotatedFrameHeight = 0
        renderer.init(sharedContext, events)
    }

    /**
     * May be called more than once; the view's own detach calls it too.
     */
    fun release() {
        renderer.release()
    }

    /**
     * When enabled, the surface buffer takes the frame size instead of the view size.
     */
    fun setEnableHardwareScaler(enabled: Boolean) {
        enableFixedSize = enabled
        updateBufferSize()
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        scalingTypeMatchOrientation = scalingType
        scalingTypeMismatchOrientation = scalingType
        videoLayoutMeasure.setScalingType(scalingType)
        requestLayout()
    }

    /**
     * A null type keeps the current one.
     */
    fun setScalingType(
        scalingTypeMatchOrientation: RendererCommon.ScalingType?,
        scalingTypeMismatchOrientation: RendererCommon.ScalingType?
    ) {
        this.scalingTypeMatchOrientation = scalingTypeMatchOrientation ?: this.scalingTypeMatchOrientation
        this.scalingTypeMismatchOrientation = scalingTypeMismatchOrientation ?: this.scalingTypeMismatchOrientation
        videoLayoutMeasure.setScalingType(this.scalingTypeMatchOrientation, this.scalingTypeMismatchOrientation)
        requestLayout()
    }

    fun disableFpsReduction() {
        renderer.disableFpsReduction()
    }

    fun clearImage() {
        renderer.clearImage()
    }

    override fun onFrame(frame: VideoFrame) {
        renderer.onFrame(frame)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = videoLayoutMeasure.measure(
            widthMeasureSpec, heightMeasureSpec, rotatedFrameWidth, rotatedFrameHeight
        )
        setMeasuredDimension(size.x, size.y)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    private fun updateBufferSize() {
        val surfaceTexture = surfaceTexture ?: return
        if (enableFixedSize && rotatedFrameWidth > 0 && rotatedFrameHeight > 0) {
            surfaceTexture.setDefaultBufferSize(rotatedFrameWidth, rotatedFrameHeight)
        } else if (width > 0 && height > 0) {
            surfaceTexture.setDefaultBufferSize(width, height)
        }
    }
}
