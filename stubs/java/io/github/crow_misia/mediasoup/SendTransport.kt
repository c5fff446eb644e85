// Stand-in for libmediasoup-android's SendTransport: produce() connects on first use, builds the
// RTP parameters from the device's codec (the given one, else its first of the kind) and gets the
// producer id from the listener (the server).
package io.github.crow_misia.mediasoup

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.MediaStreamTrack
import java.util.UUID
import kotlin.random.Random

class SendTransport internal constructor(
    private val device: Device,
    private val listener: SendTransport.Listener,
    id: String,
    iceParameters: String,
    iceCandidates: String,
    dtlsParameters: String,
) : Transport(id, listener, iceParameters, iceCandidates, dtlsParameters) {
    interface Listener : Transport.Listener {
        fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String?): String

        fun onProduceData(
            transport: Transport,
            sctpStreamParameters: String,
            label: String,
            protocol: String,
            appData: String?,
        ): String
    }

    private val cname = UUID.randomUUID().toString()
    private var nextMid = 0

    fun produce(
        listener: Producer.Listener,
        track: MediaStreamTrack,
        encodings: List<Any>? = null,
        codecOptions: String? = null,
        codec: String? = null,
        appData: String? = null,
    ): Producer {
        // An ended track is not refused here, unlike libmediasoupclient's produce, which throws
        // for it.
        val kind = track.kind()
        val mimeType = codec?.let { JSONObject(it).getString("mimeType") }
        val deviceCodec = requireNotNull(device.codecsOf(kind).firstOrNull {
            mimeType == null || it.optString("mimeType").equals(mimeType, ignoreCase = true)
        }) { "cannot produce $kind ${mimeType.orEmpty()}" }
        connectOnce()
        val rtpParameters = rtpParameters(kind, deviceCodec, encodings?.size ?: 0, codecOptions)
        val producerId = this.listener.onProduce(this, kind, rtpParameters, appData)
        val producer = Producer(this, listener, producerId, kind, track, appData)
        Logger.log(Logger.LogLevel.LOG_DEBUG, TAG, "producer $producerId ($kind) on transport $id")
        return producer
    }

    /** One codec of the device's (codecOptions go into its parameters), one SSRC per encoding. */
    private fun rtpParameters(kind: String, deviceCodec: JSONObject, encodingCount: Int, codecOptions: String?): String {
        // The parameters are built from the device's codec entry and a random SSRC per encoding,
        // not read from a local SDP offer as in libmediasoupclient.
        val codec = JSONObject(deviceCodec.toString())
        codec.remove("kind")
        codec.remove("preferredPayloadType")
        codec.put("payloadType", deviceCodec.optInt("preferredPayloadType", if (kind == "audio") 100 else 101))
        val parameters = codec.optJSONObject("parameters") ?: JSONObject()
        if (codecOptions != null) {
            val options = JSONObject(codecOptions)
            options.keys().forEach { parameters.put(it, options.get(it)) }
        }
        codec.put("parameters", parameters)
        val encodings = JSONArray()
        repeat(maxOf(1, encodingCount)) { encodings.put(JSONObject().put("ssrc", Random.nextLong(1, 0xFFFFFFFFL))) }
        return JSONObject()
            .put("mid", synchronized(this) { nextMid++ }.toString())
            .put("codecs", JSONArray().put(codec))
            .put("headerExtensions", JSONArray(device.headerExtensionsOf(kind)))
            .put("encodings", encodings)
            .put("rtcp", JSONObject().put("cname", cname))
            .toString()
    }

    private companion object {
        const val TAG = "SendTransport"
    }
}
