// Stand-in for crow-misia's webrtc helpers' RTCLocalAudioManager: the local microphone's source and
// track.
package io.github.crow_misia.webrtc

import android.content.Context
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import java.util.UUID

class RTCLocalAudioManager internal constructor() {
    private var source: AudioSource? = null
    var track: AudioTrack? = null
        private set

    /** The track's enabled flag; false while there is no track. */
    var isEnabled: Boolean
        get() = track?.enabled() ?: false
        set(value) {
            track?.setEnabled(value)
        }

    fun initTrack(
        factory: PeerConnectionFactory,
        mediaConstraintsOption: MediaConstraintsOption,
        context: Context
    ) {
        val source = factory.createAudioSource(MediaConstraints())
        this.source = source
        track = factory.createAudioTrack("audio-" + UUID.randomUUID(), source)
    }

    fun dispose() {
        track?.dispose()
        source?.dispose()
        track = null
        source = null
    }
}
