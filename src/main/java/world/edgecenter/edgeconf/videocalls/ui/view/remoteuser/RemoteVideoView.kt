/*
 * Shows one remote user's video in a BaseVideoView. While the view is attached, it watches
 * roomState's remoteUsers and consumers. Each update, and each connect with a new id, looks up
 * that user's consumer IDs among the consumers to find the video consumer. It then sets videoTrack
 * and isVideoVisible and calls updateSink. The view stays cleared until a userId, the user's entry
 * and a matching video consumer are all present.
 */
package world.edgecenter.edgeconf.videocalls.ui.view.remoteuser

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.Observer

import org.webrtc.VideoTrack

import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.Consumers
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.remoteuser.RemoteUsers
import world.edgecenter.edgeconf.videocalls.ui.view.BaseVideoView

class RemoteVideoView : BaseVideoView {

    private val TAG = "RemoteVideoView"

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * This is set only through connect. While it is null, the lookup returns null and the view
     * stays cleared.
     */
    var userId: String? = null
        private set

    /**
     * This cache and the consumers cache below are read together by onPropertyChanged, so an
     * update to either one triggers a full re-lookup.
     */
    private var remoteUsers: RemoteUsers? = null

    private val remoteUsersObserver = Observer<RemoteUsers> { remoteUsers ->
        this.remoteUsers = remoteUsers
        LLog.d(TAG, "remoteUsers updated")
        onPropertyChanged()
    }

    private var consumers: Consumers? = null

    private val consumersObserver = Observer<Consumers> { consumers ->
        this.consumers = consumers
        LLog.d(TAG, "consumers updated")
        onPropertyChanged()
    }


    /**
     * The same id is a no-op. For a new id, the old track is detached from textureView and
     * sinked is reset first, so the previous user's frames stop before the new track is
     * resolved.
     */
    fun connect(userId: String) {
        if (this.userId != userId) {
            this.userId = userId
            LLog.d(TAG, "connect $userId")
            videoTrack?.removeSink(textureView)
            sinked = false
            onPropertyChanged()
        }
    }

    override fun onAttachedToWindow() {
        // These observers are registered without a lifecycle owner, so they must be removed in
        // onDetachedFromWindow to stop updates after detach.
        roomState.remoteUsers.observeForever(remoteUsersObserver)
        roomState.consumers.observeForever(consumersObserver)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        roomState.remoteUsers.removeObserver(remoteUsersObserver)
        roomState.consumers.removeObserver(consumersObserver)
        super.onDetachedFromWindow()
    }

    private fun getVideoConsumerWrapper(consumers: Consumers): Consumers.ConsumerWrapper? {
        LLog.d(TAG, "getConsumer _userId: $userId")

        // A missing userId, or a user absent from remoteUsers, falls through to the final null
        // instead of throwing.
        userId?.let { userId ->
            val remoteUser = remoteUsers?.getUser(userId)
            LLog.d(TAG, "getConsumer remoteUser: $remoteUser")

            remoteUser?.let { remoteUser ->
                val consumerIDs = remoteUser.consumerIDs
                LLog.d(TAG, "getConsumer consumerIDs: ${consumerIDs.joinToString(",")}")

                // IDs with no matching consumer are dropped, and the first video-kind consumer
                // wins. With IDs a1 (audio) and v1 (video), the result is v1's wrapper.
                return consumerIDs
                    .mapNotNull { id -> consumers.getConsumer(id) }
                    .find { it.mediaTrackKind == MediaTrackKind.VIDEO.value }
            }
        }
        return null
    }


    private fun onPropertyChanged() {
        // With no consumers snapshot yet, the lookup is skipped and the else branch clears the
        // view.
        val videoConsumerWrapper = consumers?.let { getVideoConsumerWrapper(it) }
        val videoConsumer = videoConsumerWrapper?.consumer
        if (videoConsumerWrapper != null && videoConsumer != null) {
            videoTrack = videoConsumer.track as VideoTrack
            // Video is shown only when neither the local side nor the remote side has paused the
            // consumer. Either pause hides the view while the track stays assigned.
            isVideoVisible = !videoConsumerWrapper.isLocallyPaused
                    && !videoConsumerWrapper.isRemotelyPaused
            LLog.d(TAG, "isVideoVisible: $isVideoVisible")
        } else {
            LLog.d(TAG, "no video consumer")
            isVideoVisible = false
            videoTrack = null
        }
        updateSink()
    }
}
