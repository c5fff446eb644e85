package world.edgecenter.edgeconf.videocalls.localuser

import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.state.RemoteUserRequestData

/**
 * Actions the local user can take in a call; several are moderator-only, as each method states.
 * Before the room connection exists, LocalUserBeforeConnectingToRoom implements every action
 * except toggleCam and flipCam as a log-only call that changes nothing. Callers therefore cannot
 * rely on any room-bound action taking effect yet, and none of them reports failure; a request
 * made too early is simply lost and must be repeated after connecting.
 */
interface ILocalUser {

    /**
     * Change display name
     *
     * @param newName display name
     */
    fun changeDisplayName(newName: String)

    /**
     * Turn cam on or off
     *
     * @param isOn turn cam on/off
     */
    fun toggleCam(isOn: Boolean)

    /**
     * Flip cam
     */
    fun flipCam()

    /**
     * Turn mic on or of
     *
     * @param isOn turn mic on/off
     */
    fun toggleMic(isOn: Boolean)

    /**
     * Enable audio only mode
     *
     * Only moderator can enable audio only mode
     */
    fun enableAudioOnly()

    /**
     * Disable audio only mode
     *
     * Only moderator can disable audio only mode
     */
    fun disableAudioOnly()

    /**
     * Ask moderator to enable [mediaTrack]
     *
     */
    fun askModeratorToEnable(mediaTrack: MediaTrackKind)

    /**
     * Turn waiting room on or off
     *
     * Only moderator can turn waiting room on/off
     *
     * @param isOn turn waiting room on/off
     */
    fun toggleWaitingRoom(isOn: Boolean)

    /**
     * Set participants permission to use [mediaTrack]
     *
     * Only moderator can set users permission
     *
     * @param mediaTrack which media track participant can use
     * @param isOn enable/disable [MediaTrackKind] for participants
     */
    fun setUsersPermission(mediaTrack: MediaTrackKind, isOn: Boolean)

    /**
     * Send request to user to enable [mediaTrack]
     *
     */
    fun askUserToEnable(userId: String, mediaTrack: MediaTrackKind)

    /**
     * Disable [mediaTrack] using for user
     *
     */
    fun disableMediaTrackForUser(userId: String, mediaTrack: MediaTrackKind)

    /**
     * Disable [mediaTrack] for all users except moderator
     *
     */
    fun disableMediaTracksForOtherUsers(mediaTrack: MediaTrackKind)

    /**
     * Accept all requests to join
     *
     * Only moderator can accept requests
     */
    fun acceptAllRequestsToJoin()

    /**
     * Reject all requests to join
     *
     * Only moderator can reject requests
     */
    fun rejectAllRequestsToJoin()

    /**
     * Accept request to join for user
     *
     * Only moderator can accept requests
     *
     * @param userId ID of user to accept his request
     */
    fun acceptRequestToJoin(userId: String)

    /**
     * Reject request to join for user
     *
     * Only moderator can reject requests
     *
     * @param userId ID of user to reject his request
     */
    fun rejectRequestToJoin(userId: String)

    /**
     * Accept user permission
     *
     * @param requestData request to accept
     */
    fun acceptUserPermission(requestData: RemoteUserRequestData)

    /**
     * Reject user permission
     *
     * @param requestData request to reject
     */
    fun rejectUserPermission(requestData: RemoteUserRequestData)

    /**
     * Remove user from conference or waiting room
     *
     * @param userId ID of user to remove
     */
    fun removeUser(userId: String)
}
