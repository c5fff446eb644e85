@file:JvmName("NotifyKt")

package world.edgecenter.edgeconf.videocalls.model

/**
 * Java sees this as NotifyKt.DEFAULT_LENGTH_RANDOM_STRING; it sets the Notify id length.
 */
const val DEFAULT_LENGTH_RANDOM_STRING = 32
