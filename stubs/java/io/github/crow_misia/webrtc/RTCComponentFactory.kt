// Stand-in for crow-misia's webrtc helpers' RTCComponentFactory: makes the stand-in
// PeerConnectionFactory and the local audio/video managers for the enabled upstreams.
package io.github.crow_misia.webrtc

import android.content.Context
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.webrtc.PeerConnectionFactory

class RTCComponentFactory(private val option: MediaConstraintsOption) {

    /**
     * errorCallback (kind, message) would hear of audio device errors; the stand-in factory has no
     * audio device, so it is never called.
     */
    fun createPeerConnectionFactory(
        context: Context,
        errorCallback: (String, String) -> Unit
    ): PeerConnectionFactory = PeerConnectionFactory()

    /** Null unless enableVideoUpstream was called on the option. */
    fun createVideoManager(): RTCLocalVideoManager? =
        if (option.videoCapturer != null) RTCLocalVideoManager() else null

    /** Null unless enableAudioUpstream was called on the option. */
    fun createAudioManager(): RTCLocalAudioManager? =
        if (option.audioUpstreamEnabled) RTCLocalAudioManager() else null
}
