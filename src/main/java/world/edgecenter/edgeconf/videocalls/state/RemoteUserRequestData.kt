/*
 * Immutable record of a remote user's media-track request, with value equality.
 */
package world.edgecenter.edgeconf.videocalls.state

import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind

data class RemoteUserRequestData(
    val requestedMediaTrack: MediaTrackKind,
    val userId: String,
    val userName: String
)
