package world.edgecenter.edgeconf.videocalls

/**
 * State of device type
 */
enum class DeviceState { OFF, ON, UNSUPPORTED }
