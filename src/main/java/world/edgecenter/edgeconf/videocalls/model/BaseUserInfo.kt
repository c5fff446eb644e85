/*
 * Open user record whose id, name and device subclasses may override; device defaults to
 * DeviceInfo.androidDevice().
 */
package world.edgecenter.edgeconf.videocalls.model

open class BaseUserInfo(
  open val id: String = "",
  open val displayName: String = "",
  open val device: DeviceInfo = DeviceInfo.androidDevice()
) {}
