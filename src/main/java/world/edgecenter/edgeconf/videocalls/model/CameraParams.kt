/*
 * Mutable camera settings defaulting to 640x480 at 30 fps, with no codec forced.
 */
package world.edgecenter.edgeconf.videocalls.model

class CameraParams(
  var forceH264: Boolean = false,
  var forceVP9: Boolean = false,
  var frameRate: Int = 30,
  var videoHeight: Int = 480,
  var videoWidth: Int = 640
)
