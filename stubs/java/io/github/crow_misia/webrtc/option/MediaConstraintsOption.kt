// Stand-in for crow-misia's webrtc helpers' MediaConstraintsOption: which media directions are
// enabled, the audio settings, and the capturer the local video manager captures with.
package io.github.crow_misia.webrtc.option

import android.media.AudioAttributes
import android.media.MediaRecorder
import org.webrtc.EglBase
import org.webrtc.VideoCapturer

class MediaConstraintsOption {
    var audioAttributes: AudioAttributes? = null
    var audioSource: Int = MediaRecorder.AudioSource.DEFAULT

    var audioDownstreamEnabled = false
        private set
    var audioUpstreamEnabled = false
        private set
    var videoDownstreamEnabled = false
        private set
    var videoDownstreamContext: EglBase.Context? = null
        private set
    var videoUpstreamContext: EglBase.Context? = null
        private set
    var videoCapturer: VideoCapturer? = null
        private set

    fun enableAudioDownstream() {
        audioDownstreamEnabled = true
    }

    fun enableAudioUpstream() {
        audioUpstreamEnabled = true
    }

    fun enableVideoDownstream(eglContext: EglBase.Context?) {
        videoDownstreamEnabled = true
        videoDownstreamContext = eglContext
    }

    fun enableVideoUpstream(capturer: VideoCapturer, eglContext: EglBase.Context?) {
        videoCapturer = capturer
        videoUpstreamContext = eglContext
    }
}
