// Stand-in for libmediasoup-android's Transport: what send and receive transports share -- the
// server's ids and ICE/DTLS parameters, the one DTLS connect through the listener on first use, and
// closing what was made over it. No packet leaves the process.
package io.github.crow_misia.mediasoup

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.Logging
import java.security.SecureRandom

abstract class Transport internal constructor(
    val id: String,
    private val listener: Listener,
    iceParameters: String,
    iceCandidates: String,
    dtlsParameters: String,
) {
    interface Listener {
        fun onConnect(transport: Transport, dtlsParameters: String)
        fun onConnectionStateChange(transport: Transport, newState: String)
    }

    @Volatile
    var closed = false
        private set

    private var connected = false
    private val onTransportClose = LinkedHashMap<Any, () -> Unit>()

    // Our side of DTLS: the opposite of a fixed server role ("client" for "auto"), and the
    // fingerprint of a made-up certificate.
    private val localDtlsParameters: String

    init {
        JSONObject(iceParameters).getString("usernameFragment")
        JSONArray(iceCandidates)
        val remoteRole = JSONObject(dtlsParameters).optString("role", "auto")
        val fingerprint = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString(":") { "%02X".format(it) }
        localDtlsParameters = JSONObject()
            .put("role", if (remoteRole == "client") "server" else "client")
            .put("fingerprints", JSONArray().put(JSONObject().put("algorithm", "sha-256").put("value", fingerprint)))
            .toString()
    }

    fun close() {
        val hooks = synchronized(this) {
            if (closed) return
            closed = true
            onTransportClose.values.toList().also { onTransportClose.clear() }
        }
        Logger.log(Logger.LogLevel.LOG_DEBUG, TAG, "transport $id closed")
        hooks.forEach { it() }
    }

    /** Hands the local DTLS parameters to the listener on the first produce/consume only. */
    @Synchronized
    internal fun connectOnce() {
        check(!closed) { "transport closed" }
        if (connected) return
        listener.onConnect(this, localDtlsParameters)
        connected = true
        MediasoupClient.log(Logging.Severity.LS_INFO, TAG, "transport $id connected")
        listener.onConnectionStateChange(this, "connected")
    }

    /** Keeps what to do with [child] when this transport closes; fails on a closed transport. */
    @Synchronized
    internal fun adopt(child: Any, onClose: () -> Unit) {
        check(!closed) { "transport closed" }
        onTransportClose[child] = onClose
    }

    @Synchronized
    internal fun release(child: Any) {
        onTransportClose.remove(child)
    }

    private companion object {
        const val TAG = "Transport"
    }
}
