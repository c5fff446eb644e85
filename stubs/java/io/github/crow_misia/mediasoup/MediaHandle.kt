// Stand-in for libmediasoup-android: what a Producer and a Consumer share -- a track over a
// transport that can be paused (the track is switched off) and closed, by itself or with its
// transport.
package io.github.crow_misia.mediasoup

import org.webrtc.MediaStreamTrack

abstract class MediaHandle internal constructor(
    private val transport: Transport,
    val track: MediaStreamTrack,
) {
    @Volatile
    var paused = false
        private set

    @Volatile
    var closed = false
        private set

    @Synchronized
    fun pause() {
        if (closed) return
        paused = true
        track.setEnabled(false)
        onStop()
    }

    @Synchronized
    fun resume() {
        if (closed) return
        paused = false
        track.setEnabled(true)
    }

    fun close() {
        if (markClosed()) transport.release(this)
    }

    internal fun transportClosed() {
        if (markClosed()) onTransportClose()
    }

    /** Tells the owner's listener that the transport closed this. */
    protected abstract fun onTransportClose()

    /** Runs when this is paused or closed. */
    protected open fun onStop() {}

    @Synchronized
    private fun markClosed(): Boolean {
        if (closed) return false
        closed = true
        onStop()
        return true
    }
}
