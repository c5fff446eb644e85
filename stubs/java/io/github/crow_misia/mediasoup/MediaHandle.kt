// Stand-in for libmediasoup-android: what a Producer and a Consumer share -- a track over a
// transport that can be paused (the track is switched off) and closed, by itself or with its
// transport. Each of them holds one.
package io.github.crow_misia.mediasoup

import org.webrtc.MediaStreamTrack

internal class MediaHandle(
    private val transport: Transport,
    private val track: MediaStreamTrack,
    /** Tells the owner's listener that the transport closed it. */
    private val onTransportClose: () -> Unit,
    /** Runs when it is paused or closed. */
    private val onStop: () -> Unit = {},
) {
    @Volatile
    var paused = false
        private set

    @Volatile
    var closed = false
        private set

    init {
        transport.adopt(this, ::transportClosed)
    }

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

    private fun transportClosed() {
        if (markClosed()) onTransportClose()
    }

    @Synchronized
    private fun markClosed(): Boolean {
        if (closed) return false
        closed = true
        onStop()
        return true
    }
}
