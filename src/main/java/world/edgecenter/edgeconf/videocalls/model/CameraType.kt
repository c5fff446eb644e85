/*
 * Pairs each camera type with a string; only FRONT ("front") exists.
 */
package world.edgecenter.edgeconf.videocalls.model

enum class CameraType(val value: String) {
  FRONT("front")
};
