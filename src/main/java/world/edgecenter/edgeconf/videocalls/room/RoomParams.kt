package world.edgecenter.edgeconf.videocalls.room

/**
 * Where to connect: the host name the room was opened on, the room and the socket port.
 */
class RoomParams(
    val hostName: String,
    val roomId: String,
    val port: Int,
    val isWebinar: Boolean = false,
    val apiEvent: String? = null
)
