/*
 * Pairs each media track kind with its lowercase string value.
 */
package world.edgecenter.edgeconf.videocalls.network

enum class MediaTrackKind(val value: String) {
    AUDIO("audio"),
    SHARE("share"),
    VIDEO("video")
}
