/*
 * Renders a WebRTC video track into a child TextureViewRenderer and keeps the track's sink
 * registration in step with the track, the visibility flag and window attachment. Subclasses set
 * videoTrack and isVideoVisible, then call updateSink. updateSink adds the renderer as a sink
 * once, or removes it and hides the renderer. Attaching initializes the renderer with the shared
 * EGL context before syncing, and detaching removes the sink and releases it.
 */
package world.edgecenter.edgeconf.videocalls.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import org.webrtc.RendererCommon
import org.webrtc.VideoTrack
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.state.RoomState
import world.edgecenter.edgeconf.videocalls.utils.PeerConnectionUtils

open class BaseVideoView: FrameLayout {
    private val TAG = "BaseVideoView"

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    /**
     * True while textureView is registered on videoTrack; every path that removes the sink resets
     * it.
     */
    protected var sinked = false
    protected val textureView = TextureViewRenderer(context)
    /**
     * Only updateSink reads this: true adds the sink, false removes it.
     */
    protected var isVideoVisible = false
    protected var videoTrack: VideoTrack? = null
        set(value) {
            // A replaced or cleared track is detached, so the next updateSink adds the new one.
            if (field !== value) {
                field?.removeSink(textureView)
                sinked = false
            }
            field = value
        }
    /**
     * Read from the session on each access, not cached.
     */
    protected val roomState: RoomState
        get() = ECSession._roomState
    init {
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        addView(textureView, layoutParams)
        textureView.setEnableHardwareScaler(false)
        // Stays hidden until updateSink registers a track.
        textureView.visibility = View.INVISIBLE
    }

    fun updateScaleType(scalingType: RendererCommon.ScalingType) {
        textureView.setScalingType(scalingType)
    }

    fun updateScaleType(scalingTypeMatchOrientation: RendererCommon.ScalingType?, scalingTypeMismatchOrientation: RendererCommon.ScalingType?) {
        textureView.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LLog.d(TAG, "onAttachedToWindow")
        // Init comes before updateSink so the renderer is ready when frames arrive, and a track
        // set while detached gets sinked here.
        textureView.init(PeerConnectionUtils.eglContext, null)
        updateSink()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LLog.d(TAG, "onDetachedFromWindow")
        // Clearing sinked lets the next attach add the sink again.
        videoTrack?.removeSink(textureView)
        sinked = false
        textureView.release()
    }

    protected fun updateSink() {
        val videoTrack = videoTrack
        if (videoTrack == null) {
            textureView.visibility = View.INVISIBLE
            sinked = false
            return
        }
        if (isVideoVisible) {
            // This check keeps repeated calls from adding the same renderer twice.
            if (!sinked) {
                LLog.d(TAG, "addSink")
                videoTrack.addSink(textureView)
                textureView.visibility = View.VISIBLE
                sinked = true
            }
        } else {
            // Removal runs even when nothing was sinked.
            LLog.d(TAG, "removeSink")
            videoTrack.removeSink(textureView)
            textureView.visibility = View.INVISIBLE
            sinked = false
        }
    }

}
