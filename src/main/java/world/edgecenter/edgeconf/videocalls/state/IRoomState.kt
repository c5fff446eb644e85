/*
 * Declares the observable state of a video-call room. Lasting values such as connection status,
 * users, producers and consumers sit in LiveData holders, which replay their latest value to new
 * observers. Moderator actions, permission prompts and notifications are typed as SingleLiveEvent.
 * Implementations post updates into these holders, and UI code observes them.
 */
package world.edgecenter.edgeconf.videocalls.state

import androidx.lifecycle.MutableLiveData
import world.edgecenter.edgeconf.videocalls.model.Consumers
import world.edgecenter.edgeconf.videocalls.model.Notify
import world.edgecenter.edgeconf.videocalls.model.Producers
import world.edgecenter.edgeconf.videocalls.model.RemoteImage
import world.edgecenter.edgeconf.videocalls.model.RoomInfo
import world.edgecenter.edgeconf.videocalls.network.ConnectionState
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.network.WaitingState
import world.edgecenter.edgeconf.videocalls.remoteuser.RemoteUsers
import world.edgecenter.edgeconf.videocalls.utils.SingleLiveEvent
import world.edgecenter.edgeconf.videocalls.utils.SupplierMutableLiveData

/**
 * Silences the IDE property-naming inspection for this interface's members.
 */
@Suppress("PropertyName")
interface IRoomState {
    /**
     * Declared var, so an implementation may replace a whole holder; observers attached to the
     * previous instance would then miss later updates.
     */
    var roomInfo: SupplierMutableLiveData<RoomInfo>

    var waitingState: MutableLiveData<WaitingState>

    var connectionState: MutableLiveData<ConnectionState>

    var remoteUsers: SupplierMutableLiveData<RemoteUsers>

    var waitingRemoteUsers: SupplierMutableLiveData<RemoteUsers>

    var producers: SupplierMutableLiveData<Producers>

    var consumers: SupplierMutableLiveData<Consumers>

    var notify: SingleLiveEvent<Notify>

    var connected: MutableLiveData<Boolean>

    var localUserState: SupplierMutableLiveData<LocalUserState>

    var camAllowed: MutableLiveData<Boolean>

    var micAllowed: MutableLiveData<Boolean>

    /**
     * Unit payload: only the firing matters, and no data travels with it.
     */
    val onRequestPermissionToEnableCamera: SingleLiveEvent<Unit>

    val onRequestPermissionToEnableMic: SingleLiveEvent<Unit>

    val moderatorRequestsToEnableMediaTrack: SingleLiveEvent<MediaTrackKind>

    val acceptedPermissionFromModerator: SingleLiveEvent<MediaTrackKind>

    val mediaTrackDisabledByModerator: SingleLiveEvent<MediaTrackKind>

    val closedByModerator: SingleLiveEvent<Unit>

    var attachFilesInChatAllowed: MutableLiveData<Boolean>

    val requestToModerator: SingleLiveEvent<RemoteUserRequestData>

    /**
     * A plain list rather than LiveData, so changes to it notify no observer.
     */
    val virtualBackgrounds: List<RemoteImage>
}
