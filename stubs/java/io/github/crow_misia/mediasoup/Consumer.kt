// Stand-in for libmediasoup-android's Consumer: a remote track being received. No media arrives,
// so an audio consumer's stats give the "audioLevel" the server put in rtpParameters or appData.
package io.github.crow_misia.mediasoup

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.MediaStreamTrack

class Consumer internal constructor(
    transport: Transport,
    private val listener: Listener,
    val id: String,
    val producerId: String,
    val kind: String,
    val track: MediaStreamTrack,
    val appData: String?,
    rtpParameters: JSONObject,
) {
    interface Listener {
        fun onTransportClose(consumer: Consumer)
    }

    private val handle = MediaHandle(transport, track, { listener.onTransportClose(this) })

    fun pause() = handle.pause()

    fun resume() = handle.resume()

    fun close() = handle.close()

    private val audioLevel = listOfNotNull(rtpParameters, appData?.let { runCatching { JSONObject(it) }.getOrNull() })
        .map { it.optDouble("audioLevel") }
        .firstOrNull { !it.isNaN() } ?: 0.0

    /** JSON array with one "inbound-rtp" entry; audio adds "audioLevel". */
    val stats: String
        get() {
            val entry = JSONObject().put("type", "inbound-rtp").put("kind", kind)
            if (kind == MediaStreamTrack.AUDIO_TRACK_KIND) entry.put("audioLevel", audioLevel)
            return JSONArray().put(entry).toString()
        }
}
