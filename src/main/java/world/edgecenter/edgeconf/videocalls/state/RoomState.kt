/*
 * Keeps the observable state of a call room as LiveData fields and offers setters that socket and
 * media code calls as events arrive. Plain values go through postValue, the Supplier holders
 * through a postValue whose lambda is given the held object, and one-shot events through the
 * private post helper. Consumers and remote users are linked by consumer id: addConsumer records
 * it in both holders and removeConsumer drops it from both. clear resets the room-scoped holders
 * but leaves roomInfo, the connection and permission flags and the config-derived values as they
 * are.
 */
package world.edgecenter.edgeconf.videocalls.state

import androidx.lifecycle.MutableLiveData
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.VideoTrack
import world.edgecenter.edgeconf.videocalls.ECAuthResultListener
import world.edgecenter.edgeconf.videocalls.model.Consumers
import world.edgecenter.edgeconf.videocalls.model.Notify
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.model.Originator
import world.edgecenter.edgeconf.videocalls.model.Producers
import world.edgecenter.edgeconf.videocalls.model.RemoteImage
import world.edgecenter.edgeconf.videocalls.model.RoomInfo
import world.edgecenter.edgeconf.videocalls.model.Speaker
import world.edgecenter.edgeconf.videocalls.network.ConnectionState
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.network.WaitingState
import world.edgecenter.edgeconf.videocalls.remoteuser.RemoteUsers
import world.edgecenter.edgeconf.videocalls.room.ThreadWorkers
import world.edgecenter.edgeconf.videocalls.utils.Notifications
import world.edgecenter.edgeconf.videocalls.utils.SingleLiveEvent
import world.edgecenter.edgeconf.videocalls.utils.SupplierMutableLiveData

/**
 * The room as the app sees it. Setters may be called from worker threads: they post to the main
 * thread, so observers get every change there.
 */
class RoomState : IRoomState {
    override var roomInfo = SupplierMutableLiveData { RoomInfo() }
    /**
     * clear returns this to NOTHING.
     */
    override var waitingState = MutableLiveData(WaitingState.NOTHING)
    /**
     * The explicit type argument is needed: inferred from Uninitialized alone, the holder could
     * not later take other ConnectionState values, nor match the overridden property's type.
     */
    override var connectionState = MutableLiveData<ConnectionState>(ConnectionState.Uninitialized)
    override var remoteUsers = SupplierMutableLiveData { RemoteUsers() }
    override var waitingRemoteUsers = SupplierMutableLiveData { RemoteUsers() }
    override var producers = SupplierMutableLiveData { Producers() }
    override var consumers = SupplierMutableLiveData { Consumers() }
    override var notify = SingleLiveEvent<Notify>()
    /**
     * Written only by setConnectionState, as true exactly for Connected.
     */
    override var connected = MutableLiveData(false)
    override var localUserState = SupplierMutableLiveData { LocalUserState() }
    /**
     * Camera and mic stay disallowed until a moderator allows them.
     */
    override var camAllowed = MutableLiveData(false)
    override var micAllowed = MutableLiveData(false)
    override val onRequestPermissionToEnableCamera = SingleLiveEvent<Unit>()
    override val onRequestPermissionToEnableMic = SingleLiveEvent<Unit>()
    override val moderatorRequestsToEnableMediaTrack = SingleLiveEvent<MediaTrackKind>()
    override val acceptedPermissionFromModerator = SingleLiveEvent<MediaTrackKind>()
    override val mediaTrackDisabledByModerator = SingleLiveEvent<MediaTrackKind>()
    override val closedByModerator = SingleLiveEvent<Unit>()
    /**
     * Unlike cam and mic, attaching files starts allowed.
     */
    override var attachFilesInChatAllowed = MutableLiveData(true)
    override val requestToModerator = SingleLiveEvent<RemoteUserRequestData>()
    /**
     * A plain field, not LiveData: setVirtualBackgroundsIfAvailable replaces the whole list and
     * observers are not told.
     */
    override var virtualBackgrounds: List<RemoteImage> = emptyList()
        private set

    /**
     * The preview camera track while no room is open; null once cleared.
     */
    val offlineCameraTrack = MutableLiveData<VideoTrack?>()

    /**
     * Replaced about every second by the AudioVolumeAnalyser.
     */
    @Volatile
    var roomActiveSpeakers: List<Speaker> = emptyList()

    /**
     * Volatile, as for roomActiveSpeakers, so a flag written on one thread is seen by readers on
     * others.
     */
    @Volatile
    var needNotifyLocalUserAboutSpeakWithOffMicro = false

    /**
     * The config's ICE servers as a JSON array string, for the transports.
     */
    internal var iceServers: String? = null

    /**
     * Untyped notices count as INFO.
     */
    fun addNotify(text: String) = addNotify(NotifyType.INFO, text)

    fun addNotify(type: NotifyType, text: String) = post(notify, Notify(type, text))

    /**
     * Both track setters use postValue, so an update followed by a reset before the main thread
     * runs delivers only null.
     */
    fun updateOfflineCameraTrack(track: VideoTrack) = offlineCameraTrack.postValue(track)

    fun resetOfflineCameraTrack() = offlineCameraTrack.postValue(null)

    /**
     * A null config or one without the array keeps the previous value rather than clearing it.
     */
    fun setIceServersIfAvailable(config: JSONObject?) {
        config?.optJSONArray("iceServers")?.let { iceServers = it.toString() }
    }

    fun setVirtualBackgroundsIfAvailable(config: JSONObject?) {
        // Without the array the old list stays.
        val backgrounds = config?.optJSONArray("virtualBackgrounds") ?: return
        // Entries that are not objects are dropped and a missing id or url becomes an empty
        // string: [{"id":"a","url":"u"}, 5] gives one RemoteImage("a", "u").
        virtualBackgrounds = (0 until backgrounds.length()).mapNotNull { backgrounds.optJSONObject(it) }
            .map { RemoteImage(it.optString("id"), it.optString("url")) }
    }

    fun handleAuthError(code: Int, listener: ECAuthResultListener) {
        // when takes the first match, so 403, 404 and 406 must come before the 4xx range; 418
        // falls to the generic 4xx text and 302 or 0 to the config-request text.
        val text = when (code) {
            403 -> Notifications.Errors.error403.format(code)
            404 -> Notifications.Errors.error404.format(code)
            // The 406 text takes no code.
            406 -> Notifications.Errors.error406
            in 400..499 -> Notifications.Errors.error4xx.format(code)
            in 500..599 -> Notifications.Errors.error5xx.format(code)
            else -> Notifications.Errors.errorConfigReqFailed
        }
        // The notice and the failure callback go to the same main handler, so observers get the
        // notice before onFailure runs.
        addNotify(NotifyType.ACCESS_ERROR, text)
        ThreadWorkers.mainHandler.post { listener.onFailure() }
    }

    /**
     * Three separate posts: for a moment an observer of connected may still see the old value
     * after connectionState has changed.
     */
    fun setConnectionState(state: ConnectionState) {
        roomInfo.postValue { it.connectionState = state }
        connectionState.postValue(state)
        connected.postValue(state is ConnectionState.Connected)
    }

    fun setDisplayName(name: String) = localUserState.postValue { it.displayName = name }

    /**
     * An unknown user id is ignored through the safe call.
     */
    fun changeDisplayNameOfRemoteUser(userId: String, name: String) =
        remoteUsers.postValue { it.getUser(userId)?.displayName = name }

    fun requestToModerator(data: RemoteUserRequestData) = post(requestToModerator, data)

    fun moderatorRequestsToEnableMediaTrack(kind: MediaTrackKind) = post(moderatorRequestsToEnableMediaTrack, kind)

    fun acceptedPermissionFromModerator(kind: MediaTrackKind) = post(acceptedPermissionFromModerator, kind)

    fun disableMediaTrackByModerator(kind: MediaTrackKind) = post(mediaTrackDisabledByModerator, kind)

    /**
     * These flags use postValue, so allow then disallow in quick succession may show observers
     * only the final false.
     */
    fun camAllowedByModerator() = camAllowed.postValue(true)

    fun camDisallowedByModerator() = camAllowed.postValue(false)

    fun micAllowedByModerator() = micAllowed.postValue(true)

    fun micDisallowedByModerator() = micAllowed.postValue(false)

    fun attachFilesInChatAllowedByModerator() = attachFilesInChatAllowed.postValue(true)

    fun attachFilesInChatDisallowedByModerator() = attachFilesInChatAllowed.postValue(false)

    /**
     * RemoteUsers.add replaces any user with the same id, so a re-added user starts with an empty
     * consumer list.
     */
    fun addRemoteUser(userId: String, peer: JSONObject) = remoteUsers.postValue { it.add(userId, peer) }

    fun removeRemoteUser(userId: String) = remoteUsers.postValue { it.remove(userId) }

    fun addWaitingRemoteUser(userId: String, peer: JSONObject) =
        waitingRemoteUsers.postValue { it.add(userId, peer) }

    fun removeWaitingRemoteUser(userId: String) = waitingRemoteUsers.postValue { it.remove(userId) }

    fun addConsumer(wrapper: Consumers.ConsumerWrapper) {
        // The consumer is stored even when its user is unknown; then its id is recorded on no
        // user.
        consumers.postValue { it.add(wrapper) }
        remoteUsers.postValue { it.getUser(wrapper.userId)?.consumerIDs?.add(wrapper.consumer.id) }
    }

    fun setConsumerPaused(consumerId: String, originator: Originator) =
        setConsumerPausedFlag(consumerId, originator, true)

    fun setConsumerResumed(consumerId: String, originator: Originator) =
        setConsumerPausedFlag(consumerId, originator, false)

    /**
     * An unknown consumer id ends the lambda without change.
     */
    private fun setConsumerPausedFlag(consumerId: String, originator: Originator, paused: Boolean) =
        consumers.postValue {
            val wrapper = it.getConsumer(consumerId) ?: return@postValue
            // LOCAL sets the local flag; every other originator sets the remote one, so both
            // pauses are tracked apart.
            if (originator == Originator.LOCAL) wrapper.isLocallyPaused = paused
            else wrapper.isRemotelyPaused = paused
        }

    fun setConsumerScore(consumerId: String, score: JSONArray?) =
        consumers.postValue { it.getConsumer(consumerId)?.score = score }

    fun setConsumerCurrentLayers(consumerId: String, spatialLayer: Int, temporalLayer: Int) =
        consumers.postValue {
            it.getConsumer(consumerId)?.apply {
                // this is needed because the parameters shadow the consumer's properties of the
                // same names.
                this.spatialLayer = spatialLayer
                this.temporalLayer = temporalLayer
            }
        }

    fun removeConsumer(consumerId: String) {
        // Removal and close happen together in the posted lambda; an unknown id closes nothing.
        consumers.postValue { it.remove(consumerId)?.consumer?.close() }
        // The owner is not looked up, so the id is removed from every user's list.
        remoteUsers.postValue { users -> users.users.forEach { it.consumerIDs.remove(consumerId) } }
    }

    fun setProducerScore(producerId: String, score: JSONArray) =
        producers.postValue { it.getProducer(producerId)?.score = score }

    /**
     * Back to the state before joining; the local user keeps its identity.
     */
    fun clear() {
        producers.postValue { it.clear() }
        consumers.postValue { it.clear() }
        remoteUsers.postValue { it.clear() }
        waitingRemoteUsers.postValue { it.clear() }
        localUserState.postValue { it.clear() }
        waitingState.postValue(WaitingState.NOTHING)
        // Set at once rather than posted, so speakers are empty before the posted clears reach
        // observers.
        roomActiveSpeakers = emptyList()
    }

    /**
     * One-shot events go through the main handler rather than postValue, so two events posted
     * before the main thread runs are both delivered.
     */
    private fun <T> post(event: MutableLiveData<T>, value: T) {
        // Each value is set on the main thread through its own handler message.
        ThreadWorkers.mainHandler.post { event.value = value }
    }
}
