package world.edgecenter.edgeconf.videocalls.model

/**
 * A virtual background offered by the room config.
 */
data class RemoteImage(val id: String, val url: String)
