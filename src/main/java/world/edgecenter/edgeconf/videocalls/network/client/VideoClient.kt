/*
 * Owns the camera's producer and the capture that feeds it, plus the audio-only switch, which also
 * pauses remote video. enableCam builds the video track, routes frames through the app's listener
 * when one is set, starts capture, and produces with a forced codec when cameraParams asks for
 * one. pauseCam, resumeCam and removeProducer keep capture, the local track, the server and
 * RoomState in step. The camPausedByAudioOnly flag links enableAudioOnly to disableAudioOnly.
 * Consumer pause and resume ask the server first and change the local consumer only after the
 * server answers.
 */
package world.edgecenter.edgeconf.videocalls.network.client

import androidx.annotation.WorkerThread
import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.SendTransport
import io.github.crow_misia.webrtc.RTCComponentFactory
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.json.JSONObject
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.model.Originator
import world.edgecenter.edgeconf.videocalls.model.TrackSource
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.network.RequestsToServer
import world.edgecenter.edgeconf.videocalls.network.socket.SocketIO
import world.edgecenter.edgeconf.videocalls.state.RoomState
import world.edgecenter.edgeconf.videocalls.utils.JsonUtils
import world.edgecenter.edgeconf.videocalls.utils.Notifications

/**
 * The local camera: one CAM producer on the send transport, and the video consumers that
 * audio-only mode pauses.
 */
class VideoClient(
    private val socketIO: SocketIO,
    private val camCapturer: CameraVideoCapturer,
    componentFactory: RTCComponentFactory,
    private val mediaConstraintsOption: MediaConstraintsOption,
    private val peerConnectionFactory: PeerConnectionFactory,
    private val device: Device
) : IVideoClient {

    /**
     * Must be set before enableCam; while it is null, enableCam fails with an enablingCam notice.
     */
    var sendTransport: SendTransport? = null
    private val localVideoManager = componentFactory.createVideoManager()
        ?: throw IllegalStateException("creating video manager failed")
    private var camProducer: Producer? = null
    /**
     * Remembers whether audio-only mode paused a running camera, so that leaving audio-only mode
     * does not start a camera the user had paused.
     */
    private var camPausedByAudioOnly = false
    private val roomState: RoomState
        get() = ECSession._roomState

    private val producerListener = object : Producer.Listener {
        // When the transport closes, capture stops and the CAM entry is removed, leaving
        // camProducer null for a later enableCam.
        override fun onTransportClose(producer: Producer) {
            camProducer = null
            camCapturer.stopCapture()
            roomState.producers.postValue { it.remove(TrackSource.CAM) }
        }
    }

    /**
     * Camera flip results arrive here and only become notices.
     */
    private val switchHandler = object : CameraVideoCapturer.CameraSwitchHandler {
        override fun onCameraSwitchDone(isFrontCamera: Boolean) =
            roomState.addNotify(Notifications.cameraHasChanged)

        override fun onCameraSwitchError(error: String?) =
            roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.changingCam)
    }

    /**
     * A CAM producer exists, paused or not.
     */
    fun isCamEnabled() = camProducer != null

    fun isCamActive() = camProducer?.paused == false

    @WorkerThread
    override fun enableCam() {
        // Returns while any producer exists, a paused one included; resumeCam restarts a paused
        // camera.
        if (camProducer != null) return
        try {
            val transport = sendTransport ?: throw IllegalStateException("send transport is null")
            localVideoManager.initTrack(
                factory = peerConnectionFactory,
                mediaConstraintsOption = mediaConstraintsOption,
                context = ECSession.appContext
            )
            // Installed before startCapture, so every captured frame passes the listener.
            setVideoProcessor()
            val track = localVideoManager.track ?: throw IllegalStateException("video track is null")
            startCapture()
            val producer = transport.produce(
                producerListener, track,
                codec = forcedCodec(),
                appData = JSONObject().put("source", TrackSource.CAM.value).toString()
            )
            // Stored only after produce succeeds, so a failed attempt leaves camProducer null.
            camProducer = producer
            roomState.producers.postValue { it.add(TrackSource.CAM, producer) }
            roomState.addNotify(Notifications.cameraHasEnabled)
        } catch (e: Exception) {
            LLog.e(TAG, e) { "enableCam failed" }
            roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.enablingCam)
        }
    }

    @WorkerThread
    override fun pauseCam() {
        // The producer is paused, the track disabled and capture stopped before the server
        // request. A failing request only adds a notice.
        val producer = camProducer ?: return
        producer.pause()
        localVideoManager.isEnabled = false
        camCapturer.stopCapture()
        socketIO.producerRequest(
            RequestsToServer.pauseProducer, producer, Notifications.Errors.pausingServerSideCamProducer
        )
        roomState.producers.postValue { }
        roomState.addNotify(Notifications.cameraHasMuted)
    }

    @WorkerThread
    override fun resumeCam() {
        val producer = camProducer ?: return
        // The track and capture restart before the producer resumes, the reverse of pauseCam's
        // order.
        localVideoManager.isEnabled = true
        startCapture()
        producer.resume()
        socketIO.producerRequest(
            RequestsToServer.resumeProducer, producer, Notifications.Errors.resumingServerSideCamProducer
        )
        roomState.producers.postValue { }
        roomState.addNotify(Notifications.cameraHasEnabled)
    }

    @WorkerThread
    override fun disableCam() = removeProducer()

    @WorkerThread
    override fun flipCam() {
        // The outcome comes back later through switchHandler.
        localVideoManager.switchCamera(switchHandler)
    }

    /**
     * Pauses the camera and every video consumer until [disableAudioOnly], which resumes the
     * camera only if this paused it.
     */
    @WorkerThread
    override fun enableAudioOnly() {
        roomState.localUserState.postValue { it.isAudioOnly = true }
        // Example: with the camera running, the flag becomes true and disableAudioOnly resumes the
        // camera. With the camera paused or off, the flag is false and the camera stays as it was.
        camPausedByAudioOnly = isCamActive()
        // pauseCam returns at once when there is no producer.
        pauseCam()
        videoConsumers().forEach { pauseConsumer(it) }
    }

    @WorkerThread
    override fun disableAudioOnly() {
        roomState.localUserState.postValue { it.isAudioOnly = false }
        if (camPausedByAudioOnly) resumeCam()
        camPausedByAudioOnly = false
        videoConsumers().forEach { resumeConsumer(it) }
    }

    @WorkerThread
    fun pauseConsumer(consumer: Consumer) {
        // The local consumer is paused only after the server has accepted the request.
        if (consumerRequest(RequestsToServer.pauseConsumer, consumer, Notifications.Errors.errorPausingConsumer)) {
            consumer.pause()
            roomState.setConsumerPaused(consumer.id, Originator.LOCAL)
        }
    }

    private fun resumeConsumer(consumer: Consumer) {
        if (consumerRequest(RequestsToServer.resumeConsumer, consumer, Notifications.Errors.errorResumingConsumer)) {
            consumer.resume()
            roomState.setConsumerResumed(consumer.id, Originator.LOCAL)
        }
    }

    /**
     * Returns true when the server answers. On any exception it logs, posts errorText followed by
     * the exception message, and returns false.
     */
    private fun consumerRequest(method: String, consumer: Consumer, errorText: String) = try {
        socketIO.syncRequest(method) { data -> JsonUtils.jsonPut(data, "consumerId", consumer.id) }
        true
    } catch (e: Exception) {
        LLog.e(TAG, e) { "$method failed" }
        roomState.addNotify(NotifyType.CALL_ERROR, "$errorText ${e.message}")
        false
    }

    /**
     * Only consumers labelled video are picked, so screen shares, stored as share, keep playing in
     * audio-only mode.
     */
    private fun videoConsumers() = roomState.consumers.value?.consumers
        ?.filter { it.mediaTrackKind == MediaTrackKind.VIDEO.value }
        ?.map { it.consumer }
        .orEmpty()

    @WorkerThread
    fun removeProducer() {
        // camProducer is cleared first, so a repeated call returns at once. The server is told
        // only after the local close and the capture stop.
        val producer = camProducer ?: return
        camProducer = null
        producer.close()
        camCapturer.stopCapture()
        socketIO.producerRequest(
            RequestsToServer.closeProducer, producer, Notifications.Errors.closingServerSideCamProducer
        )
        roomState.producers.postValue { it.remove(TrackSource.CAM) }
        roomState.addNotify(Notifications.cameraHasDisabled)
    }

    /**
     * Local teardown only, with no server request and no state posts.
     */
    fun dispose() {
        camProducer?.close()
        camProducer = null
        camCapturer.stopCapture()
        localVideoManager.dispose()
    }

    /**
     * Frames pass the app's [VideoFrameListener] on their way to the track, when one is set.
     */
    private fun setVideoProcessor() {
        // Without a listener no processor is installed, and frames go straight to the track.
        val videoFrameListener = ECSession.videoFrameListener ?: return
        localVideoManager.source?.setVideoProcessor(object : VideoProcessor {
            private var sink: VideoSink? = null
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: VideoFrame) {
                // Frames captured before a sink is set are dropped. After that, the listener gets
                // each frame along with a callback that forwards frames to the sink.
                val sink = sink ?: return
                videoFrameListener.onFrameCaptured(frame, sink = { sink.onFrame(it) })
            }

            override fun setSink(sink: VideoSink?) {
                this.sink = sink
            }
        })
    }

    /**
     * The device's H264 or VP9 codec when [ECSession.cameraParams] forces one; null lets the
     * transport pick.
     */
    private fun forcedCodec(): String? {
        // forceH264 wins when both flags are set.
        val mimeType = when {
            ECSession.cameraParams.forceH264 -> "video/H264"
            ECSession.cameraParams.forceVP9 -> "video/VP9"
            else -> return null
        }
        // Picks the first device codec whose mimeType matches without regard to case; for example,
        // "video/h264" matches when H264 is forced. With no match it returns null, and the
        // transport picks the codec.
        val codecs = JSONObject(device.rtpCapabilities).getJSONArray("codecs")
        return (0 until codecs.length()).map { codecs.getJSONObject(it) }
            .firstOrNull { it.optString("mimeType").equals(mimeType, ignoreCase = true) }?.toString()
    }

    /**
     * Width, height and frame rate are read from cameraParams at each start, so a change to them
     * applies at the next enable or resume.
     */
    private fun startCapture() = camCapturer.startCapture(
        ECSession.cameraParams.videoWidth,
        ECSession.cameraParams.videoHeight,
        ECSession.cameraParams.frameRate
    )

    companion object {
        private const val TAG = "VideoClient"
    }
}
