// Stand-in for libmediasoup-android's Device: loads the router's RTP capabilities (JSON) and keeps
// the audio/video codecs and header extensions of it as the device's own; makes the transports.
// The SCTP parameters and the RTC configuration (ICE servers) are taken but no connection is made.
package io.github.crow_misia.mediasoup

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

class Device(private val peerConnectionFactory: PeerConnectionFactory) {
    @Volatile
    private var capabilities: JSONObject? = null

    val loaded: Boolean
        get() = capabilities != null

    val rtpCapabilities: String
        get() = loadedCapabilities().toString()

    fun load(routerRtpCapabilities: String) {
        check(!loaded) { "already loaded" }
        val router = JSONObject(routerRtpCapabilities)
        val routerCodecs = router.getJSONArray("codecs")
        val codecs = JSONArray()
        for (i in 0 until routerCodecs.length()) {
            val codec = routerCodecs.getJSONObject(i)
            // A codec without a mimeType, or of a kind other than audio or video, is dropped
            // silently here, whereas libmediasoupclient's load rejects such router capabilities
            // with a type error.
            if (codec.optString("kind") in KINDS && codec.has("mimeType")) codecs.put(codec)
        }
        capabilities = JSONObject()
            .put("codecs", codecs)
            .put("headerExtensions", router.optJSONArray("headerExtensions") ?: JSONArray())
    }

    /**
     * An unknown kind just gives false here, where libmediasoupclient's canProduce throws a type
     * error for it.
     */
    fun canProduce(kind: String): Boolean = codecsOf(kind).isNotEmpty()

    fun createSendTransport(
        listener: SendTransport.Listener,
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        sctpParameters: String? = null,
        rtcConfig: PeerConnection.RTCConfiguration? = null,
        appData: String? = null,
    ): SendTransport {
        loadedCapabilities()
        return SendTransport(this, listener, id, iceParameters, iceCandidates, dtlsParameters)
    }

    fun createRecvTransport(
        listener: RecvTransport.Listener,
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        sctpParameters: String? = null,
        rtcConfig: PeerConnection.RTCConfiguration? = null,
        appData: String? = null,
    ): RecvTransport {
        loadedCapabilities()
        return RecvTransport(peerConnectionFactory, listener, id, iceParameters, iceCandidates, dtlsParameters)
    }

    /** Drops the loaded capabilities (the real device frees its native memory). */
    fun dispose() {
        capabilities = null
    }

    internal fun codecsOf(kind: String): List<JSONObject> = items("codecs", kind)

    internal fun headerExtensionsOf(kind: String): List<JSONObject> = items("headerExtensions", kind)

    private fun items(key: String, kind: String): List<JSONObject> {
        val array = loadedCapabilities().getJSONArray(key)
        return (0 until array.length()).map { array.getJSONObject(it) }.filter { it.optString("kind") == kind }
    }

    private fun loadedCapabilities(): JSONObject = capabilities ?: throw IllegalStateException("not loaded")

    private companion object {
        val KINDS = setOf(MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND)
    }
}
