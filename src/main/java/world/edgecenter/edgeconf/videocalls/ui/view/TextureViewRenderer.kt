package world.edgecenter.edgeconf.videocalls.ui.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import androidx.annotation.VisibleForTesting
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * A TextureView that is added to a video track as its sink and hands every frame to its renderer,
 * which draws on the view's SurfaceTexture. It measures itself from the last frame size and the
 * scaling types.
 */
class TextureViewRenderer : TextureView, VideoSink, TextureView.SurfaceTextureListener {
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
     * Width, height and rotation of the last frame passed on; null until a frame has arrived
     * since init.
     */
    @Volatile
    private var frameSize: List<Int>? = null

    /**
     * The last frame's size as shown (rotation applied), read on the UI thread; 0 until a frame has
     * arrived since init.
     */
    private val rotatedFrameWidth get() = frameSize?.let { if (it[2] % 180 == 0) it[0] else it[1] } ?: 0
    private val rotatedFrameHeight get() = frameSize?.let { if (it[2] % 180 == 0) it[1] else it[0] } ?: 0

    /**
     * Told of the frames passed on, since the EglRenderer tells nobody: passes the events on to the
     * caller's, and lays the view out again when the frame size changes.
     */
    private val events = object : RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            rendererEvents?.onFirstFrameRendered()
        }

        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
            rendererEvents?.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
            post {
                updateBufferSize()
                requestLayout()
            }
        }
    }

    init {
        surfaceTextureListener = this
    }

    fun init(sharedContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents?) {
        this.rendererEvents = rendererEvents
        frameSize = null
        renderer.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        surfaceTexture?.let { renderer.createEglSurface(it) }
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
        val size = listOf(frame.buffer.width, frame.buffer.height, frame.rotation)
        if (size != frameSize) {
            val first = frameSize == null
            frameSize = size
            events.onFrameResolutionChanged(size[0], size[1], size[2])
            if (first) events.onFirstFrameRendered()
        }
        renderer.onFrame(frame)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        renderer.createEglSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Waits until the renderer has let go of the surface, so the view may release it.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val released = CountDownLatch(1)
        renderer.releaseEglSurface(released::countDown)
        released.await()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = videoLayoutMeasure.measure(
            widthMeasureSpec, heightMeasureSpec, rotatedFrameWidth, rotatedFrameHeight
        )
        setMeasuredDimension(size.x, size.y)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        renderer.setLayoutAspectRatio((right - left) / (bottom - top).toFloat())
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
