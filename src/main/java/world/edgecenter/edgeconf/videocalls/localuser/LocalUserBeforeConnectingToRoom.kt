/*
 * Pre-connection local user that manages only the camera: it creates, pauses, resumes and flips
 * the capture track and publishes it to the session room state as the offline camera track, while
 * every other ILocalUser action just logs a debug message. toggleCam picks between first-time
 * setup (no track yet) and resuming an existing track. Optional frame processing routes captured
 * frames through the session's videoFrameListener and on to the sink the video source supplies.
 */
package world.edgecenter.edgeconf.videocalls.localuser

import io.github.crow_misia.webrtc.RTCComponentFactory
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import timber.log.Timber
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.state.RemoteUserRequestData
import world.edgecenter.edgeconf.videocalls.state.RoomState
import world.edgecenter.edgeconf.videocalls.utils.Utils

/**
 * Local user that added to room before connection
 *
 */
internal class LocalUserBeforeConnectingToRoom(
    componentFactory: RTCComponentFactory,
    private val camCapturer: CameraVideoCapturer,
    private val peerConnectionFactory: PeerConnectionFactory,
    private val mediaConstraintsOption: MediaConstraintsOption
) : ILocalUser {

    /**
     * Construction fails with IllegalStateException if the factory returns no video manager, so
     * every method below can use it without null checks.
     */
    private val localVideoManager = componentFactory.createVideoManager()
        ?: throw IllegalStateException("creating video manager failed")
    /**
     * Assigned by the video source through the processor's setSink; while it is null, captured
     * frames are neither passed to the listener nor forwarded.
     */
    private var sink: VideoSink? = null

    /**
     * Both callbacks only log the outcome; a failed switch changes no state here.
     */
    private val switchHandler = object : CameraVideoCapturer.CameraSwitchHandler {
        override fun onCameraSwitchDone(isFrontCamera: Boolean) {
            LLog.d("camera switch sucessed")
        }

        override fun onCameraSwitchError(errorDescription: String?) {
            LLog.d("camera switch failed")
        }
    }

    /**
     * A getter, so each access reads the current ECSession._roomState instead of keeping the
     * instance seen at construction.
     */
    private val roomState: RoomState get() = ECSession._roomState

    override fun changeDisplayName(newName: String) =
        LLog.d("this method is not available until connected to the room")

    override fun toggleCam(isOn: Boolean) {
        LLog.d("toggleCam($isOn)")
        if (isOn) {
            // A null track means the camera was never set up, so the first ON builds it and later
            // ONs only re-enable and restart capture. Example: ON, OFF, ON runs enableCamImpl,
            // pauseCamImpl, resumeCamImpl.
            if (localVideoManager.track == null) enableCamImpl() else resumeCamImpl()
        } else {
            pauseCamImpl()
        }
    }

    override fun flipCam() {
        LLog.d("flipCam()")
        val cameraId = Utils.cameraId
        // With no known current camera id, the manager picks the next camera itself; otherwise the
        // opposite facing camera is requested, falling back to the manager's default when none is
        // found.
        if (cameraId == null) {
            localVideoManager.switchCamera(switchHandler)
        } else {
            val targetCameraId = if (Utils.isFrontFacingCamera(cameraId)) {
                Utils.getBackFacingCameraName()
            } else {
                Utils.getFrontFacingCameraName()
            }
            if (targetCameraId != null) {
                localVideoManager.switchCamera(switchHandler, targetCameraId)
            } else {
                localVideoManager.switchCamera(switchHandler)
            }
        }
    }

    /**
     * Unlike pauseCamImpl, this resets the offline camera track in room state rather than updating
     * it; the track object stays, so a later toggleCam(true) takes the resume path.
     */
    internal fun disableCam() {
        localVideoManager.isEnabled = false
        stopCapture()
        roomState.resetOfflineCameraTrack()
    }

    /**
     * Creates the local video track, attaches frame processing if a listener is set
     * and starts capturing
     */
    private fun enableCamImpl() {
        // The track must be initialised first, because the processor below is attached to the
        // source this call sets up.
        localVideoManager.initTrack(
            factory = peerConnectionFactory,
            mediaConstraintsOption = mediaConstraintsOption,
            context = ECSession.appContext
        )

        // set video processing
        val videoFrameListener = ECSession.videoFrameListener
        // The listener is read once and captured by the processor, so replacing
        // ECSession.videoFrameListener later does not affect this track.
        if (videoFrameListener != null) {
            localVideoManager.source?.setVideoProcessor(object : VideoProcessor {
                override fun onCapturerStopped() {}
                override fun onCapturerStarted(success: Boolean) {}

                override fun onFrameCaptured(videoFrame: VideoFrame?) {
                    if (videoFrame != null && sink != null) {
                        // The processed frame goes to whatever sink is current when the listener
                        // calls back, which may differ from the one checked above.
                        videoFrameListener.onFrameCaptured(videoFrame, sink = { processedFrame ->
                            sink?.onFrame(processedFrame)
                        })
                    }
                }

                override fun setSink(sink: VideoSink?) {
                    this@LocalUserBeforeConnectingToRoom.sink = sink
                }
            })
        }

        val track = localVideoManager.track
        // Capture starts and room state is updated only when initialisation produced a track;
        // otherwise only a warning is logged.
        if (track == null) {
            Timber.w("video track is null")
        } else {
            startCapture()
            roomState.updateOfflineCameraTrack(track)
        }
    }

    private fun resumeCamImpl() {
        localVideoManager.isEnabled = true
        startCapture()
        val track = localVideoManager.track
        if (track == null) {
            Timber.w("video track is null")
        } else {
            roomState.updateOfflineCameraTrack(track)
        }
    }

    private fun pauseCamImpl() {
        localVideoManager.isEnabled = false
        stopCapture()
        val track = localVideoManager.track
        if (track == null) {
            Timber.w("video track is null")
        } else {
            // Pausing still publishes the same track so room state observers see it disabled
            // instead of it disappearing.
            roomState.updateOfflineCameraTrack(track)
        }
    }

    private fun startCapture() {
        // Camera parameters are read on every start, so changes to ECSession.cameraParams take
        // effect at the next resume.
        camCapturer.startCapture(
            ECSession.cameraParams.videoWidth,
            ECSession.cameraParams.videoHeight,
            ECSession.cameraParams.frameRate
        )
    }

    private fun stopCapture() {
        camCapturer.stopCapture()
    }

    /**
     * This and the remaining actions need a connected room; before connecting they do nothing
     * beyond a debug log.
     */
    override fun toggleMic(isOn: Boolean) =
        LLog.d("this method is not available until connected to the room")

    override fun enableAudioOnly() =
        LLog.d("this method is not available until connected to the room")

    override fun disableAudioOnly() =
        LLog.d("this method is not available until connected to the room")

    override fun askModeratorToEnable(mediaTrack: MediaTrackKind) =
        LLog.d("this method is not available until connected to the room")

    override fun toggleWaitingRoom(isOn: Boolean) =
        LLog.d("this method is not available until connected to the room")

    override fun setUsersPermission(mediaTrack: MediaTrackKind, isOn: Boolean) =
        LLog.d("this method is not available until connected to the room")

    override fun askUserToEnable(userId: String, mediaTrack: MediaTrackKind) =
        LLog.d("this method is not available until connected to the room")

    override fun disableMediaTrackForUser(userId: String, mediaTrack: MediaTrackKind) =
        LLog.d("this method is not available until connected to the room")

    override fun disableMediaTracksForOtherUsers(mediaTrack: MediaTrackKind) =
        LLog.d("this method is not available until connected to the room")

    override fun acceptAllRequestsToJoin() =
        LLog.d("this method is not available until connected to the room")

    override fun rejectAllRequestsToJoin() =
        LLog.d("this method is not available until connected to the room")

    override fun acceptRequestToJoin(userId: String) =
        LLog.d("this method is not available until connected to the room")

    override fun rejectRequestToJoin(userId: String) =
        LLog.d("this method is not available until connected to the room")

    override fun acceptUserPermission(requestData: RemoteUserRequestData) =
        LLog.d("this method is not available until connected to the room")

    override fun rejectUserPermission(requestData: RemoteUserRequestData) =
        LLog.d("this method is not available until connected to the room")

    override fun removeUser(userId: String) =
        LLog.d("this method is not available until connected to the room")
}
