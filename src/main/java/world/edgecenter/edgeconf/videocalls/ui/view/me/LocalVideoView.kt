/*
 * Shows the local camera in a BaseVideoView. While the view is attached, it watches the room's
 * producers and offline camera track with observeForever, and it removes both observers on detach.
 * A producers update, or a call to connect, picks the camera producer, sets videoTrack and
 * isVideoVisible, and then calls updateSink. Offline track updates set the same fields but skip
 * the producer lookup.
 */
package world.edgecenter.edgeconf.videocalls.ui.view.me

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.Observer

import org.webrtc.VideoTrack

import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.Producers
import world.edgecenter.edgeconf.videocalls.model.TrackSource
import world.edgecenter.edgeconf.videocalls.ui.view.BaseVideoView

class LocalVideoView : BaseVideoView {

    private val TAG = "LocalVideoView"

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Holds the latest producers snapshot. It is null until the first emission, and while it is
     * null onPropertyChanged clears the track and hides the video.
     */
    private var producers: Producers? = null

    private val producersObserver = Observer<Producers> { producers ->
        this.producers = producers
        LLog.d(TAG, "producers updated")
        onPropertyChanged()
    }

    // The offline camera track is only shown while the session is closed
    private val offlineCameraTrackObserver = Observer<VideoTrack?> { track ->
        if (ECSession.isClosed())
            onOfflineCameraTrackChanged(track)
    }

    /**
     * Re-evaluates against the cached producers without waiting for a new emission. Called before
     * any emission, it clears the view.
     */
    fun connect() {
        LLog.d(TAG, "connect")
        onPropertyChanged()
    }

    override fun onAttachedToWindow() {
        // observeForever is not tied to a lifecycle, so only the matching removeObserver calls in
        // onDetachedFromWindow stop updates once the view leaves the window.
        roomState.producers.observeForever(producersObserver)
        roomState.offlineCameraTrack.observeForever(offlineCameraTrackObserver)
        LLog.d(TAG, "onAttachedToWindow")
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        roomState.producers.removeObserver(producersObserver)
        roomState.offlineCameraTrack.removeObserver(offlineCameraTrackObserver)
        LLog.d(TAG, "onDetachedFromWindow")
        super.onDetachedFromWindow()
    }

    private fun onPropertyChanged() {
        LLog.d(TAG, "onPropertyChanged")
        // Any null in this chain, whether no snapshot or no camera producer, leads to the else
        // branch.
        val videoProducer = producers?.filter(TrackSource.CAM)?.producer
        if (videoProducer != null) {
            videoTrack = videoProducer.track as VideoTrack
            // A paused camera keeps its track but hides the video.
            isVideoVisible = !videoProducer.paused
            LLog.d(TAG, "videoTrack: $videoTrack isVideoVisible: $isVideoVisible")
        } else {
            LLog.d(TAG, "videoProducer null")
            isVideoVisible = false
            videoTrack = null
        }
        updateSink()
    }

    private fun onOfflineCameraTrackChanged(track: VideoTrack?) {
        LLog.d(TAG, "onOfflineCameraTrackChanged")
        videoTrack = track
        // Visibility follows the track's enabled flag; a cleared track hides the view.
        isVideoVisible = track?.enabled() == true
        updateSink()
    }
}
