/*
 * Shows the screen-share video of one remote user, chosen with connect. Two LiveData observers
 * from roomState store the latest remote users and consumers, and any change, from either feed or
 * from connect, runs onPropertyChanged. That method finds the user's share consumer, takes its
 * track and whether to show it, and then calls updateSink. The observers are only registered while
 * the view is attached to a window.
 */
package world.edgecenter.edgeconf.videocalls.ui.view.share

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.Observer
import org.webrtc.RendererCommon
import org.webrtc.VideoTrack
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.Consumers
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.remoteuser.RemoteUsers
import world.edgecenter.edgeconf.videocalls.ui.view.BaseVideoView

class ShareVideoView : BaseVideoView {
    /**
     * Changed only by connect, and read when the share consumer is looked up.
     */
    private var _userId: String? = null
    val userId: String?
        get() = _userId

    /**
     * Null until the remote users observer first fires, and in that case no share consumer can be
     * found.
     */
    private var remoteUsers: RemoteUsers? = null
    private var consumers: Consumers? = null

    private fun onPropertyChanged() {
        // If there is no share consumer, the view is hidden and drops its track. If there is one,
        // the video shows only when the consumer is paused neither locally nor remotely.
        val shareCW = consumers?.getShareConsumerWrapper()
        val shareConsumer = shareCW?.consumer
        if (shareCW != null && shareConsumer != null) {
            videoTrack = shareConsumer.track as VideoTrack
            isVideoVisible = !shareCW.isLocallyPaused && !shareCW.isRemotelyPaused
            LLog.d(TAG, "isShareVisible: ${isVideoVisible}")
        }
        else {
            LLog.d(TAG, "no share consumer")
            isVideoVisible = false
            videoTrack = null
        }
        updateSink()
    }

    constructor(context: Context) : super(context) {
        // Fit scaling keeps the whole shared frame in view instead of cropping it. Each of the
        // three constructors makes the same two calls.
        updateScaleType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        textureView.disableFpsReduction()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        updateScaleType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        textureView.disableFpsReduction()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        updateScaleType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        textureView.disableFpsReduction()
    }

    companion object {
        private const val TAG = "ShareVideoView"
    }

    fun connect(userId: String) {
        // Connecting again to the same user does nothing, so the current frame and sink stay as
        // they are.
        if (_userId != userId) {
            _userId = userId
            LLog.d(TAG, "connect ${userId}")
            // The old track stops feeding the view and the last image is cleared. This keeps the
            // previous user's share from staying on screen while the new track is looked up.
            videoTrack?.removeSink(textureView)
            textureView.clearImage()
            textureView.invalidate()
            sinked = false
            onPropertyChanged()
        }
    }

    private val remoteUsersObserver: Observer<RemoteUsers> = Observer {
        remoteUsers = it
        LLog.d(TAG, "remoteUsers updated")
        onPropertyChanged()
    }

    private val consumersObserver: Observer<Consumers> = Observer {
        consumers = it
        LLog.d(TAG, "consumers updated")
        onPropertyChanged()
    }

    /**
     * Maps the user's consumer ids to consumers and drops ids with no consumer. It returns the
     * first consumer whose kind is share, or null if there is no user id, no known user or no such
     * consumer.
     */
    private fun Consumers.getShareConsumerWrapper(): Consumers.ConsumerWrapper? {
        LLog.d(TAG, "getConsumer _userId: ${_userId}")
        if (_userId != null) {
            val remoteUser =  remoteUsers?.getUser(_userId!!)
            LLog.d(TAG, "getConsumer remoteUser: ${remoteUser}")
            if (remoteUser != null) {
                LLog.d(TAG, "getConsumer consumerIDs: ${remoteUser.consumerIDs.joinToString(",")}")
                return remoteUser.consumerIDs
                    .map { this.getConsumer(it) }
                    .filterNotNull()
                    .find { it.mediaTrackKind == MediaTrackKind.SHARE.value }
            }
        }
        return null
    }

    override fun onAttachedToWindow() {
        // observeForever has no lifecycle owner, so the matching removal on detach is what ends
        // these callbacks. If a value is already set, each observer is called at once on
        // registration.
        roomState.remoteUsers.observeForever(remoteUsersObserver)
        roomState.consumers.observeForever(consumersObserver)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        roomState.remoteUsers.removeObserver(remoteUsersObserver)
        roomState.consumers.removeObserver(consumersObserver)
        super.onDetachedFromWindow()
    }
}
