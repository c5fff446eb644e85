// Stand-in for libmediasoup-android's RecvTransport: consume() connects on first use and gives a
// Consumer whose track the device's PeerConnectionFactory makes over a fresh source (no media
// arrives, the track stays empty).
package io.github.crow_misia.mediasoup

import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnectionFactory

class RecvTransport internal constructor(
    private val factory: PeerConnectionFactory,
    listener: RecvTransport.Listener,
    id: String,
    iceParameters: String,
    iceCandidates: String,
    dtlsParameters: String,
) : Transport(id, listener, iceParameters, iceCandidates, dtlsParameters) {
    interface Listener : Transport.Listener

    fun consume(
        listener: Consumer.Listener,
        id: String,
        producerId: String,
        kind: String,
        rtpParameters: String,
        appData: String? = null,
    ): Consumer {
        require(kind == MediaStreamTrack.AUDIO_TRACK_KIND || kind == MediaStreamTrack.VIDEO_TRACK_KIND) {
            "invalid kind $kind"
        }
        // The parameters are only parsed as JSON and never matched against the device's
        // capabilities, whereas libmediasoupclient refuses to consume what it cannot receive.
        val parameters = JSONObject(rtpParameters)
        connectOnce()
        val track: MediaStreamTrack = if (kind == MediaStreamTrack.VIDEO_TRACK_KIND) {
            factory.createVideoTrack(id, factory.createVideoSource(false))
        } else {
            factory.createAudioTrack(id, factory.createAudioSource(MediaConstraints()))
        }
        val consumer = Consumer(this, listener, id, producerId, kind, track, appData, parameters)
        Logger.log(Logger.LogLevel.LOG_DEBUG, TAG, "consumer $id ($kind) of producer $producerId on transport ${this.id}")
        return consumer
    }

    private companion object {
        const val TAG = "RecvTransport"
    }
}
