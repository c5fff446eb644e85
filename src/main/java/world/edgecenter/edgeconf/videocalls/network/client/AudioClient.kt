/*
 * Owns the microphone's producer on a send transport that the owner sets. enableMic creates the
 * audio track and the producer. muteMic and unmuteMic pause and resume it, locally and on the
 * server, and disableMic or removeProducer close it. Each step is mirrored into the shared
 * RoomState: the producers map, the local user's muted flag and a notice. The producer listener
 * clears micProducer when its transport closes, so a later enableMic can create a new producer.
 * Methods that send requests wait for the server's answer and are marked for worker threads.
 */
package world.edgecenter.edgeconf.videocalls.network.client

import androidx.annotation.WorkerThread
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.SendTransport
import io.github.crow_misia.webrtc.RTCComponentFactory
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.json.JSONObject
import org.webrtc.PeerConnectionFactory
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.model.TrackSource
import world.edgecenter.edgeconf.videocalls.network.RequestsToServer
import world.edgecenter.edgeconf.videocalls.network.socket.SocketIO
import world.edgecenter.edgeconf.videocalls.state.RoomState
import world.edgecenter.edgeconf.videocalls.utils.Notifications

/**
 * The local microphone: one MIC producer on the send transport. Muting pauses it.
 */
class AudioClient(
    private val socketIO: SocketIO,
    componentFactory: RTCComponentFactory,
    private val mediaConstraintsOption: MediaConstraintsOption,
    private val peerConnectionFactory: PeerConnectionFactory
) : IAudioClient {

    /**
     * Must be set before enableMic; while it is null, enableMic fails with an enablingMic notice.
     */
    var sendTransport: SendTransport? = null
    /**
     * A null audio manager makes construction itself throw.
     */
    private val localAudioManager = componentFactory.createAudioManager()
        ?: throw IllegalStateException("creating audio manager failed")
    private var micProducer: Producer? = null
    private val roomState: RoomState
        get() = ECSession._roomState

    private val producerListener = object : Producer.Listener {
        // Runs when the transport closes under the producer. Only local state is cleared; no
        // request goes to the server.
        override fun onTransportClose(producer: Producer) {
            micProducer = null
            roomState.producers.postValue { it.remove(TrackSource.MIC) }
        }
    }

    /**
     * A MIC producer exists, paused or not.
     */
    fun isMicEnabled() = micProducer != null

    /**
     * False both when there is no producer and when it is paused.
     */
    fun isMicActive() = micProducer?.paused == false

    @WorkerThread
    override fun enableMic() {
        // Does nothing while a producer exists, even a paused one; unmuteMic is the way back from
        // muted.
        if (micProducer != null) return
        try {
            val transport = sendTransport ?: throw IllegalStateException("send transport is null")
            localAudioManager.initTrack(peerConnectionFactory, mediaConstraintsOption, ECSession.appContext)
            val track = localAudioManager.track ?: throw IllegalStateException("audio track is null")
            localAudioManager.isEnabled = true
            val producer = transport.produce(
                producerListener, track,
                appData = JSONObject().put("source", TrackSource.MIC.value).toString()
            )
            // Stored only after produce succeeds, so a failed attempt leaves micProducer null and
            // can be tried again.
            micProducer = producer
            roomState.producers.postValue { it.add(TrackSource.MIC, producer) }
            roomState.localUserState.postValue { it.isAudioMuted = false }
            roomState.addNotify(Notifications.microphoneHasEnabled)
        } catch (e: Exception) {
            LLog.e(TAG, e) { "enableMic failed" }
            roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.enablingMic)
        }
    }

    @WorkerThread
    override fun disableMic() = removeProducer()

    /**
     * While muted, the analyser listens for speech and tells the user the mic is off.
     */
    @WorkerThread
    override fun muteMic() {
        // Pauses locally before telling the server. A failed server request only adds a notice,
        // and the local pause stays.
        val producer = micProducer ?: return
        producer.pause()
        localAudioManager.isEnabled = false
        socketIO.producerRequest(
            RequestsToServer.pauseProducer, producer, Notifications.Errors.pausingServerSideMicProducer
        )
        // Posts the producers unchanged; the producer inside is now paused.
        roomState.producers.postValue { }
        roomState.localUserState.postValue { it.isAudioMuted = true }
        roomState.addNotify(Notifications.microphoneHasMuted)
        // Set before the off-mic speech check starts; unmute, removeProducer and dispose clear it
        // again.
        roomState.needNotifyLocalUserAboutSpeakWithOffMicro = true
        ECSession.audioVolumeAnalyser.checkSpeakWithOffMic()
    }

    @WorkerThread
    override fun unmuteMic() {
        val producer = micProducer ?: return
        roomState.needNotifyLocalUserAboutSpeakWithOffMicro = false
        localAudioManager.isEnabled = true
        // The track is enabled before the producer resumes, the reverse of muteMic's order.
        producer.resume()
        socketIO.producerRequest(
            RequestsToServer.resumeProducer, producer, Notifications.Errors.resumingServerSideMicProducer
        )
        roomState.producers.postValue { }
        roomState.localUserState.postValue { it.isAudioMuted = false }
        roomState.addNotify(Notifications.microphoneHasUnMuted)
    }

    @WorkerThread
    fun removeProducer() {
        // micProducer is cleared before the close and the server request, so a repeated call
        // returns at once.
        val producer = micProducer ?: return
        micProducer = null
        roomState.needNotifyLocalUserAboutSpeakWithOffMicro = false
        producer.close()
        socketIO.producerRequest(
            RequestsToServer.closeProducer, producer, Notifications.Errors.closingServerSideMicProducer
        )
        roomState.producers.postValue { it.remove(TrackSource.MIC) }
        roomState.addNotify(Notifications.microphoneHasDisabled)
    }

    /**
     * Unlike removeProducer, sends no server request and posts no producer update or notice.
     */
    fun dispose() {
        roomState.needNotifyLocalUserAboutSpeakWithOffMicro = false
        micProducer?.close()
        micProducer = null
        localAudioManager.dispose()
    }

    companion object {
        private const val TAG = "AudioClient"
    }
}
