@file:JvmName("NotifyKt")

package world.edgecenter.edgeconf.videocalls.model

/**
 * Java sees this as NotifyKt.DEFAULT_LENGTH_RANDOM_STRING; it sets the length of Notify and user ids.
 */
const val DEFAULT_LENGTH_RANDOM_STRING = 32
