package world.edgecenter.edgeconf.videocalls

/**
 * Result of [ECSession.authAndConfigure], called on the main thread.
 */
interface ECAuthResultListener {
    fun onSuccess()

    /**
     * The server needs at least [minVersion] of the SDK.
     */
    fun onVersionDeprecated(minVersion: String)

    fun onFailure(exception: Exception? = null)
}
