/*
 * Lists the connection lifecycle states as a sealed hierarchy, so a when over them can be
 * exhaustive.
 */
package world.edgecenter.edgeconf.videocalls.network

sealed class ConnectionState {
    object Uninitialized : ConnectionState()
    object Connecting : ConnectionState()
    object Connected : ConnectionState()
    /**
     * Besides ReconnectionAttempt, this is the only state that carries data; the rest are
     * singletons.
     */
    class Error(val exception: Exception) : ConnectionState()
    object Disconnected : ConnectionState()
    object Closed : ConnectionState()

    class ReconnectionAttempt(val attemptNumber: Int) : ConnectionState()
    object ReconnectionFailure : ConnectionState()
    object ReconnectionSuccessful : ConnectionState()
    object ReconnectionFailed : ConnectionState()
}
