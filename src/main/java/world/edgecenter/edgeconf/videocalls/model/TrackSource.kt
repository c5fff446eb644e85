package world.edgecenter.edgeconf.videocalls.model

/**
 * What a producer sends; value goes to the server in the producer's appData.
 */
enum class TrackSource(val value: String) {
  CAM("cam"),
  MIC("mic"),
  SHARE("share")
}
