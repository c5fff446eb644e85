// Stand-in for crow-misia's webrtc helpers' RTCLocalVideoManager: the local camera's source and
// track, fed by the option's capturer.
package io.github.crow_misia.webrtc

import android.content.Context
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.util.UUID

class RTCLocalVideoManager internal constructor() {
    var source: VideoSource? = null
        private set
    var track: VideoTrack? = null
        private set
    private var capturer: VideoCapturer? = null

    /** The track's enabled flag; false while there is no track. */
    var isEnabled: Boolean
        get() = track?.enabled() ?: false
        set(value) {
            track?.setEnabled(value)
        }

    /** Makes the source, points the option's capturer at it and makes the track. */
    fun initTrack(
        factory: PeerConnectionFactory,
        mediaConstraintsOption: MediaConstraintsOption,
        context: Context
    ) {
        val capturer = checkNotNull(mediaConstraintsOption.videoCapturer) { "video upstream is not enabled" }
        val source = factory.createVideoSource(capturer.isScreencast)
        capturer.initialize(null, context, source.capturerObserver)
        this.capturer = capturer
        this.source = source
        track = factory.createVideoTrack("video-" + UUID.randomUUID(), source)
    }

    fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler) {
        val camera = capturer as? CameraVideoCapturer
            ?: return handler.onCameraSwitchError("no camera capturer")
        camera.switchCamera(handler)
    }

    fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler, name: String) {
        val camera = capturer as? CameraVideoCapturer
            ?: return handler.onCameraSwitchError("no camera capturer")
        camera.switchCamera(handler, name)
    }

    /** Disposes the track and source; the capturer stays its creator's. */
    fun dispose() {
        track?.dispose()
        source?.dispose()
        track = null
        source = null
        capturer = null
    }
}
