/*
 * Runs one call from opening the socket to teardown. join connects the socket, and onOpen posts
 * openRoom, which either parks the user in the waiting room or goes on to joinRoom. joinRoom
 * builds the send and receive transports and registers with the server. Incoming messages are
 * queued onto the work handler, and handleMessage dispatches them: new consumers go to consume and
 * the rest go to the inherited handleEvents. The closed and joined flags are shared across
 * threads. close sets closed at once, so messages still queued and the socket close are ignored,
 * and then tears down on the work handler.
 */
package world.edgecenter.edgeconf.videocalls.network

import androidx.annotation.WorkerThread
import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.RecvTransport
import io.github.crow_misia.mediasoup.SendTransport
import io.github.crow_misia.mediasoup.Transport
import io.github.crow_misia.webrtc.RTCComponentFactory
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.localuser.LocalUser
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.Consumers
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.model.TrackSource
import world.edgecenter.edgeconf.videocalls.model.UserRole
import world.edgecenter.edgeconf.videocalls.network.client.AudioClient
import world.edgecenter.edgeconf.videocalls.network.client.VideoClient
import world.edgecenter.edgeconf.videocalls.network.socket.SocketEventsListener
import world.edgecenter.edgeconf.videocalls.network.socket.SocketIO
import world.edgecenter.edgeconf.videocalls.room.ThreadWorkers
import world.edgecenter.edgeconf.videocalls.utils.JsonUtils
import world.edgecenter.edgeconf.videocalls.utils.Notifications
import world.edgecenter.edgeconf.videocalls.utils.UrlFactory

/**
 * One call: the socket, the transports and the local user's media. Server requests run on
 * ThreadWorkers.workHandler, because each waits for the server's answer.
 */
internal class RoomClient(
    private val camCapturer: CameraVideoCapturer,
    componentFactory: RTCComponentFactory,
    mediaConstraintsOption: MediaConstraintsOption,
    private val device: Device,
    private val peerConnectionFactory: PeerConnectionFactory
) : RoomMessageHandler(), SocketEventsListener {

    /**
     * Passing this makes the client the socket's event listener. The audio and video clients send
     * their own requests over the same socket.
     */
    private val socketIO = SocketIO(this)
    private val audioClient =
        AudioClient(socketIO, componentFactory, mediaConstraintsOption, peerConnectionFactory)
    private val videoClient =
        VideoClient(socketIO, camCapturer, componentFactory, mediaConstraintsOption, peerConnectionFactory, device)
    val localUser = LocalUser(socketIO, audioClient, videoClient)

    /**
     * Both are null until the first joinRoom creates them; each later joinRoom closes them and
     * replaces them.
     */
    private var sendTransport: SendTransport? = null
    private var recvTransport: RecvTransport? = null
    /**
     * Set only at the end of a successful joinRoom and cleared in close. The server close request
     * is sent only while it is true.
     */
    @Volatile
    private var joined = false
    /**
     * Volatile because close writes it on the caller's thread while socket callbacks and the work
     * handler read it. Once it is true, onClose and queued messages do nothing.
     */
    @Volatile
    private var closed = false

    /**
     * mediasoup calls onConnect to hand the DTLS parameters to the server, and onProduce each time
     * a producer is created on this transport.
     */
    private val sendTransportListener = object : SendTransport.Listener {
        override fun onConnect(transport: Transport, dtlsParameters: String) =
            connectTransport(transport, dtlsParameters)

        override fun onConnectionStateChange(transport: Transport, newState: String) =
            LLog.d(TAG, "transport ${transport.id} $newState")

        // Blocks until the server answers. The appData string from the audio or video client is
        // sent as a JSON object, or as {} when it is null.
        override fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String?): String {
            val answer = socketIO.syncRequest(RequestsToServer.produce) { data ->
                JsonUtils.jsonPut(data, "transportId", transport.id)
                JsonUtils.jsonPut(data, "kind", kind)
                JsonUtils.jsonPut(data, "rtpParameters", JsonUtils.toJsonObject(rtpParameters))
                JsonUtils.jsonPut(data, "appData", JsonUtils.toJsonObject(appData ?: "{}"))
            }
            // The server's id for the new producer is returned to mediasoup as the producer's id.
            return JsonUtils.toJsonObject(answer).optString("id")
        }

        // Any request for a data producer throws IllegalStateException through error.
        override fun onProduceData(
            transport: Transport,
            sctpStreamParameters: String,
            label: String,
            protocol: String,
            appData: String?
        ): String = error("the SDK opens no data channels")
    }

    private val recvTransportListener = object : RecvTransport.Listener {
        override fun onConnect(transport: Transport, dtlsParameters: String) =
            connectTransport(transport, dtlsParameters)

        override fun onConnectionStateChange(transport: Transport, newState: String) =
            LLog.d(TAG, "transport ${transport.id} $newState")
    }

    /**
     * When its transport closes, the consumer is removed from room state by its id.
     */
    private val consumerListener = object : Consumer.Listener {
        override fun onTransportClose(consumer: Consumer) = roomState.removeConsumer(consumer.id)
    }

    /**
     * Needs roomParams and a local user state. If either is missing, IllegalStateException is
     * thrown before the state moves to Connecting. The socket URL carries the host, room, port,
     * local user state, webinar flag and apiEvent.
     */
    fun join() {
        val roomParams = ECSession.roomParams ?: error("roomParams is null")
        val localUserState = roomState.localUserState.value ?: error("localUserState is null")
        roomState.setConnectionState(ConnectionState.Connecting)
        socketIO.connect(
            UrlFactory.getSocketIOUrl(
                roomParams.hostName,
                roomParams.roomId,
                roomParams.port,
                localUserState,
                roomParams.isWebinar,
                roomParams.apiEvent
            )
        )
    }

    fun close() {
        // closed is set before the teardown is posted, so messages already queued on the work
        // handler, and a later onClose, are skipped.
        closed = true
        ThreadWorkers.workHandler.post {
            // The server is told only if this peer actually joined. A failing close request is
            // logged and the teardown still runs.
            if (joined) {
                try {
                    socketIO.syncRequest(RequestsToServer.close)
                } catch (e: Exception) {
                    logError("close failed", e)
                }
            }
            // Order: the local user's media first, then consumers, then both transports, then the
            // device, capturer and factory they were built on, and last the socket and the state.
            joined = false
            localUser.dispose()
            roomState.consumers.value?.consumers?.forEach { it.consumer.close() }
            sendTransport?.close()
            recvTransport?.close()
            device.dispose()
            camCapturer.dispose()
            peerConnectionFactory.dispose()
            socketIO.disconnect()
            roomState.clear()
            // Closed is set only after the state has been cleared.
            roomState.setConnectionState(ConnectionState.Closed)
        }
    }

    /**
     * Asks for layer 2 in both the spatial and temporal dimension, and only on that user's video
     * consumers.
     */
    fun setMaxVideoQualityForUser(userId: String) = setPreferredLayers(MAX_LAYER, MAX_LAYER) {
        it.userId == userId
    }

    /**
     * Sets every video consumer back to layer 0 in both dimensions.
     */
    fun resetVideoQualities() = setPreferredLayers(DEFAULT_LAYER, DEFAULT_LAYER) { true }

    /**
     * Only consumers whose mediaTrackKind is video pass, so shares and audio are skipped. Each
     * consumer gets its own request, and a failure is logged without stopping the rest. The
     * wrapper's spatialLayer and temporalLayer fields are not updated here.
     */
    private fun setPreferredLayers(
        spatialLayer: Int,
        temporalLayer: Int,
        filter: (Consumers.ConsumerWrapper) -> Boolean
    ) {
        ThreadWorkers.workHandler.post {
            roomState.consumers.value?.consumers
                ?.filter { it.mediaTrackKind == MediaTrackKind.VIDEO.value && filter(it) }
                ?.forEach { wrapper ->
                    try {
                        socketIO.syncRequest(RequestsToServer.setConsumerPreferredLayers) { data ->
                            JsonUtils.jsonPut(data, "consumerId", wrapper.consumer.id)
                            JsonUtils.jsonPut(data, "spatialLayer", spatialLayer)
                            JsonUtils.jsonPut(data, "temporalLayer", temporalLayer)
                        }
                    } catch (e: Exception) {
                        logError("setConsumerPreferredLayers failed", e)
                    }
                }
        }
    }

    override fun onOpen() {
        // openRoom waits on server answers, so it runs on the work handler rather than in the
        // socket callback.
        ThreadWorkers.workHandler.post { openRoom() }
    }

    override fun onError(exception: Exception) {
        // Only the state and a notice change here; nothing retries the connection.
        roomState.setConnectionState(ConnectionState.Error(exception))
        roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.webSocketConnectionFailed)
    }

    override fun onClose() {
        // A socket close during teardown is expected, so it raises neither Disconnected nor a
        // notice.
        if (closed) return
        roomState.setConnectionState(ConnectionState.Disconnected)
        roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.webSocketDisconnected)
    }

    override fun onMessage(args: Array<Any>) {
        // args[0] must be a JSONObject; the cast runs on the socket callback thread, before
        // anything is posted.
        val message = args[0] as JSONObject
        // Messages are handled one at a time on the work handler, in the order they were posted. A
        // failing message is logged with its type and does not stop later ones.
        ThreadWorkers.workHandler.post {
            if (closed) return@post
            try {
                handleMessage(message)
            } catch (e: Exception) {
                logError("message ${message.optString("type")} failed", e)
            }
        }
    }

    override fun onReconnectionAttempt(attemptNumber: Int) {
        roomState.setConnectionState(ConnectionState.ReconnectionAttempt(attemptNumber))
        roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.webSocketReconnection)
    }

    override fun onReconnectionFailure() =
        roomState.setConnectionState(ConnectionState.ReconnectionFailure)

    override fun onReconnectionSuccessful() =
        roomState.setConnectionState(ConnectionState.ReconnectionSuccessful)

    override fun onReconnectionFailed() =
        roomState.setConnectionState(ConnectionState.ReconnectionFailed)

    @WorkerThread
    private fun handleMessage(message: JSONObject) {
        // A message without a data object gets an empty one in its place.
        val data = message.optJSONObject("data") ?: JSONObject()
        when (message.optString("type")) {
            ServerEvents.newConsumer -> consume(data)
            ServerEvents.error -> handleErrorEvents(data)
            ServerEvents.removedByModerator -> {
                // closedByModerator is posted first. ECSession.close is then sent to the main
                // handler rather than called on this worker.
                roomState.closedByModerator.postValue(Unit)
                ThreadWorkers.mainHandler.post { ECSession.close() }
            }
            ServerEvents.moderatorAcceptedJoinRequest -> {
                // The generic event handling runs first, then the join that openRoom put off while
                // the user waited.
                handleEvents(message, localUser)
                joinRoom()
            }
            else -> handleEvents(message, localUser)
        }
    }

    /**
     * A moderator, or anyone while the waiting room is off, joins at once; others wait for the
     * moderator's answer.
     */
    @WorkerThread
    private fun openRoom() {
        try {
            val answer = JsonUtils.toJsonObject(socketIO.syncRequest(RequestsToServer.checkWaitingRoom))
            // The user is held only when waitingRoom is true and the role is not moderator. A
            // missing role becomes DEFAULT, so that user waits too. For example, waitingRoom true
            // with role "participant" waits, while role "moderator", or waitingRoom false, joins
            // at once.
            if (answer.optBoolean("waitingRoom") &&
                UserRole.from(answer.optString("role")) != UserRole.MODERATOR
            ) {
                roomState.waitingState.postValue(WaitingState.IN_WAITING)
                // After this request, the join continues only when the
                // moderatorAcceptedJoinRequest message arrives.
                socketIO.syncRequest(RequestsToServer.askModeratorToJoin) { data ->
                    JsonUtils.jsonPut(data, "displayName", roomState.localUserState.value?.displayName)
                }
            } else {
                joinRoom()
            }
        } catch (e: Exception) {
            // A failure in either request is logged and shown as a joining notice; nothing
            // retries.
            logError("checkWaitingRoom failed", e)
            roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.joining)
        }
    }

    /**
     * After a reconnection the server has forgotten this peer: the device stays loaded, the old
     * transports go with what came over them, and the camera and mic that were on are produced
     * again once joined.
     */
    @WorkerThread
    private fun joinRoom() {
        try {
            // Read before the old transports close. Closing a transport fires each producer's
            // onTransportClose, and the clients then drop their producer.
            val camWasOn = localUser.isCamActive()
            val micWasOn = localUser.isMicActive()
            sendTransport?.close()
            recvTransport?.close()
            // Remote users are emptied here and filled again from the peers in the join answer.
            roomState.remoteUsers.postValue { it.clear() }
            // Router capabilities are fetched only while the device is unloaded, so a rejoin skips
            // that request.
            if (!device.loaded) device.load(socketIO.syncRequest(RequestsToServer.getRouterRtpCapabilities))
            // One ICE configuration, built from the room config, is shared by both transports.
            val rtcConfig = rtcConfiguration()
            sendTransport = createTransport(producing = true) { info ->
                device.createSendTransport(
                    sendTransportListener, info.optString("id"), info.optString("iceParameters"),
                    info.optString("iceCandidates"), info.optString("dtlsParameters"), rtcConfig = rtcConfig
                )
            }
            // Handed to the local user so that the camera and mic produced again below use the new
            // transport.
            localUser.setSendTransport(sendTransport)
            recvTransport = createTransport(producing = false) { info ->
                device.createRecvTransport(
                    recvTransportListener, info.optString("id"), info.optString("iceParameters"),
                    info.optString("iceCandidates"), info.optString("dtlsParameters"), rtcConfig = rtcConfig
                )
            }
            val localUserState = roomState.localUserState.value
            val answer = JsonUtils.toJsonObject(socketIO.syncRequest(RequestsToServer.join) { data ->
                JsonUtils.jsonPut(data, "displayName", localUserState?.displayName)
                JsonUtils.jsonPut(data, "device", localUserState?.device?.let {
                    JSONObject().put("flag", it.flag).put("name", it.name).put("version", it.version)
                })
                JsonUtils.jsonPut(data, "rtpCapabilities", JsonUtils.toJsonObject(device.rtpCapabilities))
            })
            // The role comes from the answer, and the send abilities come from the loaded device.
            // Flipping the camera is allowed exactly when the camera can be sent.
            roomState.localUserState.postValue {
                it.role = UserRole.from(answer.optString("role"))
                it.isCanSendCam = device.canProduce(MediaTrackKind.VIDEO.value)
                it.isCanSendMic = device.canProduce(MediaTrackKind.AUDIO.value)
                it.isCanFlipCam = it.isCanSendCam
            }
            // A missing camAllowed or micAllowed reads as false.
            roomState.camAllowed.postValue(answer.optBoolean("camAllowed"))
            roomState.micAllowed.postValue(answer.optBoolean("micAllowed"))
            val peers = answer.optJSONArray("peers")
            // A missing peers array means no remote users. A peer without an id throws, and the
            // rest of the join ends in the catch.
            for (i in 0 until (peers?.length() ?: 0)) {
                val peer = peers!!.getJSONObject(i)
                roomState.addRemoteUser(peer.getString("id"), peer)
            }
            // Set only after the answer has been applied, so a close before this point sends no
            // close request.
            joined = true
            roomState.waitingState.postValue(WaitingState.NOTHING)
            // By the time Connected is set, both transports already exist.
            roomState.setConnectionState(ConnectionState.Connected)
            roomState.addNotify(Notifications.youAreInRoom)
            // Only media that was live comes back. A paused camera or a muted mic made isCamActive
            // or isMicActive false, so it stays off after the rejoin.
            if (camWasOn) localUser.enableCam()
            if (micWasOn) localUser.enableMic()
            ECSession.audioVolumeAnalyser
        } catch (e: Exception) {
            logError("join failed", e)
            roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.joining)
        }
    }

    /**
     * The config's ICE servers (urls, username, credential) for the transports.
     */
    private fun rtcConfiguration(): PeerConnection.RTCConfiguration {
        // A null iceServers gives an empty server list. An entry without urls throws
        // JSONException, which joinRoom's catch reports as a joining notice.
        val servers = JSONArray(roomState.iceServers ?: "[]")
        return PeerConnection.RTCConfiguration((0 until servers.length()).map { i ->
            val server = servers.getJSONObject(i)
            PeerConnection.IceServer.builder(server.getString("urls"))
                .setUsername(server.optString("username"))
                .setPassword(server.optString("credential"))
                .createIceServer()
        })
    }

    /**
     * Each transport either produces or consumes, never both, and TCP is not forced. The server's
     * answer is parsed and handed to create.
     */
    private fun <T> createTransport(producing: Boolean, create: (JSONObject) -> T): T {
        val info = socketIO.syncRequest(RequestsToServer.createWebRtcTransport) { data ->
            JsonUtils.jsonPut(data, "forceTcp", false)
            JsonUtils.jsonPut(data, "producing", producing)
            JsonUtils.jsonPut(data, "consuming", !producing)
        }
        return create(JsonUtils.toJsonObject(info))
    }

    /**
     * Blocks the transport's connect callback until the server has the DTLS parameters.
     */
    private fun connectTransport(transport: Transport, dtlsParameters: String) {
        socketIO.syncRequest(RequestsToServer.connectWebRtcTransport) { data ->
            JsonUtils.jsonPut(data, "transportId", transport.id)
            JsonUtils.jsonPut(data, "dtlsParameters", JsonUtils.toJsonObject(dtlsParameters))
        }
    }

    @WorkerThread
    private fun consume(data: JSONObject) {
        try {
            val appData = data.optJSONObject("appData")
            val kind = data.getString("kind")
            // recvTransport is set only by joinRoom. A newConsumer message that arrives before
            // that throws and ends as a creatingConsumer notice.
            val consumer = recvTransport!!.consume(
                consumerListener,
                data.getString("id"),
                data.getString("producerId"),
                kind,
                data.optString("rtpParameters"),
                appData?.toString()
            )
            // Screen shares arrive with kind video, so appData source "share" relabels them. For
            // example, kind "video" with source "share" is stored as "share", while source "cam"
            // keeps "video".
            val mediaTrackKind =
                if (appData?.optString("source") == TrackSource.SHARE.value) MediaTrackKind.SHARE.value else kind
            val wrapper = Consumers.ConsumerWrapper(data.getString("peerId"), mediaTrackKind, consumer)
            // If the sender's producer was already paused, the consumer starts out marked as
            // remotely paused.
            wrapper.isRemotelyPaused = data.optBoolean("producerPaused")
            roomState.addConsumer(wrapper)
            // In audio-only mode a new video consumer is paused at once, like the ones
            // enableAudioOnly paused earlier.
            if (mediaTrackKind == MediaTrackKind.VIDEO.value &&
                roomState.localUserState.value?.isAudioOnly == true
            ) {
                localUser.pauseConsumer(consumer)
            }
        } catch (e: Exception) {
            logError("consume failed", e)
            roomState.addNotify(NotifyType.CALL_ERROR, Notifications.Errors.creatingConsumer)
        }
    }

    companion object {
        /**
         * Layer index 2 is asked for when one user's video is maxed; 0 is used when every video
         * consumer is reset.
         */
        private const val MAX_LAYER = 2
        private const val DEFAULT_LAYER = 0
    }
}
