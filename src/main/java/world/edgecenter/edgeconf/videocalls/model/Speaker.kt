/*
 * Pairs a user id with that user's audio level, as a double.
 */
package world.edgecenter.edgeconf.videocalls.model

data class Speaker(val userId: String, val audioLevel: Double)
