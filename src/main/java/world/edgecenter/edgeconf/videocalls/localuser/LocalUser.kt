/*
 * Carries out the local call participant's actions. Camera, microphone and consumer operations go
 * to an audio client and a video client, and room commands go to the server as named synchronous
 * socket requests with small JSON payloads. Room data comes from the RoomState held by ECSession.
 * Moderator commands first check that the local user's role is MODERATOR and return silently
 * otherwise. Media work is posted to ThreadWorkers.workHandler, while most moderator requests run
 * on the calling thread. Socket and JSON failures are printed and logged rather than rethrown, and
 * local state is updated only after a request returns without throwing.
 */
package world.edgecenter.edgeconf.videocalls.localuser

import androidx.annotation.WorkerThread
import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.SendTransport
import io.socket.client.SocketIOException
import org.json.JSONException
import world.edgecenter.edgeconf.videocalls.Async
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.model.UserRole
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.network.client.AudioClient
import world.edgecenter.edgeconf.videocalls.network.client.VideoClient
import world.edgecenter.edgeconf.videocalls.network.socket.SocketIO
import world.edgecenter.edgeconf.videocalls.room.ThreadWorkers
import world.edgecenter.edgeconf.videocalls.state.LocalUserState
import world.edgecenter.edgeconf.videocalls.state.RemoteUserRequestData
import world.edgecenter.edgeconf.videocalls.state.RoomState
import world.edgecenter.edgeconf.videocalls.utils.JsonUtils

/**
 * Log tag used by every LLog call in this class.
 */
private const val TAG = "RoomMessageHandler"

class LocalUser(
    private val socketIO: SocketIO,
    private val audioClient: AudioClient,
    private val videoClient: VideoClient,
) : ILocalUser {

    /**
     * The custom getter has no backing field, so each access reads ECSession._roomState again
     * rather than holding one captured instance.
     */
    internal val roomState: RoomState
        get() = ECSession._roomState

    /**
     * The same transport, or null, is assigned to both clients, so audio and video always share
     * one send transport.
     */
    fun setSendTransport(sendTransport: SendTransport?) {
        audioClient.sendTransport = sendTransport
        videoClient.sendTransport = sendTransport
    }

    /**
     * Releases the video client first, then the audio client.
     */
    fun dispose() {
        videoClient.dispose()
        audioClient.dispose()
    }

    fun isCamActive() = videoClient.isCamActive()
    fun isMicActive() = audioClient.isMicActive()

    /**
     * Delegates directly, with no role or permission check.
     */
    fun removeCameraProducer() {
        videoClient.removeProducer()
    }

    fun removeMicProducer() {
        audioClient.removeProducer()
    }

    /**
     * Posts the pause to the worker handler and returns at once, so the consumer is paused some
     * time after this call.
     */
    @Async
    fun pauseConsumer(consumer: Consumer) {
        ThreadWorkers.workHandler.post {
            videoClient.pauseConsumer(consumer)
        }
    }

    /**
     * Non-moderators get no request and no local change. The request carries no payload. Waiting
     * users are removed locally only if syncRequest returns without throwing, so a failed request
     * leaves the waiting list as it was.
     */
    override fun acceptAllRequestsToJoin() {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор подтверждает приглашение всем предыдущим запросам на вход
            return
        try {
            LLog.d(TAG, "acceptAllJoinRequestsByModerator()")
            socketIO.syncRequest("acceptAllJoinRequestsByModerator")
            roomState.waitingRemoteUsers.value?.users?.forEach { roomState.removeWaitingRemoteUser(it.id) }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("acceptAllJoinRequestsByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("acceptAllJoinRequestsByModerator failed", e)
        }
    }

    /**
     * Sends the user's id as peerId, then removes that user from the local waiting list only if
     * the request did not throw.
     */
    override fun acceptRequestToJoin(userId: String) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор подтверждает вход участнику
            return
        try {
            LLog.d(TAG, "acceptJoinRequestByModerator() peerId:$userId")
            socketIO.syncRequest("acceptJoinRequestByModerator") { data ->
                JsonUtils.jsonPut(data, "peerId", userId)
            }
            roomState.removeWaitingRemoteUser(userId)
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("acceptJoinRequestByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("acceptJoinRequestByModerator failed", e)
        }
    }

    /**
     * Checks the role, then delegates to acceptedPermission. The socket request runs on whichever
     * thread calls this.
     */
    @Async
    override fun acceptUserPermission(requestData: RemoteUserRequestData) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор подтверждает запрос на восстановление звука и видео пользователю
            return

        acceptedPermission(requestData)
    }

    /**
     * Has no role check, so any participant can send it. peerId and displayName are read from the
     * local user state while the payload is built, and requestType comes from the requested track
     * kind.
     */
    @Async
    override fun askModeratorToEnable(mediaTrack: MediaTrackKind) {
        try {
            LLog.d(TAG, "askModeratorToEnableTrack() peerId:${roomState.localUserState.value?.id}")
            socketIO.syncRequest("askModeratorToEnableTrack") { data ->
                JsonUtils.jsonPut(data, "peerId", roomState.localUserState.value?.id)
                JsonUtils.jsonPut(data, "requestType", mediaTrack.value)
                JsonUtils.jsonPut(data, "displayName", roomState.localUserState.value?.displayName)
            }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("acceptedPermissionByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("acceptedPermissionByModerator failed", e)
        }
    }

    /**
     * Uses the same event name as acceptedPermission. The fromModerator flag set to true is the
     * only payload difference that marks it as started by the moderator.
     */
    @Async
    override fun askUserToEnable(userId: String, mediaTrack: MediaTrackKind) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор просит участника восстановить звук и видео
            return
        try {
            LLog.d(
                TAG,
                "acceptedPermissionByModerator() peerId:$userId,requestType:${mediaTrack.value}"
            )
            socketIO.syncRequest("acceptedPermissionByModerator") { data ->
                JsonUtils.jsonPut(data, "peerId", userId)
                JsonUtils.jsonPut(data, "requestType", mediaTrack.value)
                JsonUtils.jsonPut(data, "fromModerator", true)
            }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("acceptedPermissionByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("acceptedPermissionByModerator failed", e)
        }
    }

    /**
     * The old name is read before anything is posted. If the local user state or its display name
     * is null, an IllegalStateException is thrown on the caller's thread and no request is sent.
     */
    @Async
    override fun changeDisplayName(newName: String) {
        val oldName =
            roomState.localUserState.value?.displayName ?: throw IllegalStateException("changeDisplayName failed localUserState is null")
        LLog.d(TAG) { "changeDisplayName()" }

        ThreadWorkers.workHandler.post {
            try {
                socketIO.syncRequest("changeDisplayName") { data ->
                    JsonUtils.jsonPut(data, "displayName", newName)
                }
                // The new name is applied locally only after the server request returns.
                roomState.setDisplayName(newName)

            } catch (e: SocketIOException) {
                e.printStackTrace()
                logError("changeDisplayName() | failed:", e)

                roomState.addNotify(
                    NotifyType.CALL_ERROR,
                    "Невозможно изменить имя.\nПереприсоединитесь к звонку и повторите попытку."
                )

                // On a socket failure the name captured before posting is restored, after the user
                // is shown an error notice.
                roomState.setDisplayName(oldName) //back display name
            }
        }
    }

    /**
     * Posts the change to the worker handler; the video client does the work.
     */
    @Async
    override fun disableAudioOnly() {
        ThreadWorkers.workHandler.post {
            videoClient.disableAudioOnly()
        }
    }

    /**
     * This event names the track with the key kind, while the permission events use requestType.
     */
    @Async
    override fun disableMediaTrackForUser(userId: String, mediaTrack: MediaTrackKind) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор отключает камеру или звук участнику
            return
        try {
            LLog.d(
                TAG,
                "disableTrackProducerByModerator() peerId:$userId,kind:${mediaTrack.value}"
            )
            socketIO.syncRequest("disableTrackProducerByModerator") { data ->
                JsonUtils.jsonPut(data, "peerId", userId)
                JsonUtils.jsonPut(data, "kind", mediaTrack.value)
            }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("disableTrackProducerByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("disableTrackProducerByModerator failed", e)
        }
    }

    /**
     * One request covers all other participants. No local state is changed, and the request runs
     * on the calling thread.
     */
    override fun disableMediaTracksForOtherUsers(mediaTrack: MediaTrackKind) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор отключает камеру или звук всем участинкам
            return
        try {
            LLog.d(TAG, "disableAllDevices() kind:${mediaTrack.value}")
            socketIO.syncRequest("disableAllDevices") { data ->
                JsonUtils.jsonPut(data, "kind", mediaTrack.value)
            }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("disableAllDevices failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("disableAllDevices failed", e)
        }
    }

    @Async
    override fun enableAudioOnly() {
        ThreadWorkers.workHandler.post {
            videoClient.enableAudioOnly()
        }
    }

    /**
     * If the video client reports the camera as already enabled, it is resumed; otherwise it is
     * set up through enableCam. This matches the on-branch of toggleCam but skips the permission
     * check.
     */
    @Async
    fun enableCam() {
        ThreadWorkers.workHandler.post {
            if (videoClient.isCamEnabled())
                videoClient.resumeCam()
            else
                videoClient.enableCam()
        }
    }

    /**
     * Calls enableMic without checking whether the mic is already enabled and without any
     * permission check.
     */
    @Async
    fun enableMic() {
        ThreadWorkers.workHandler.post {
            audioClient.enableMic()
        }
    }

    /**
     * Posted to the worker handler; returns before the camera switches.
     */
    @Async
    override fun flipCam() {
        ThreadWorkers.workHandler.post {
            videoClient.flipCam()
        }
    }

    /**
     * Sends one reject request per waiting user. rejectRequestToJoin catches its own errors, so a
     * failure for one user is logged and the loop moves on to the next.
     */
    override fun rejectAllRequestsToJoin() {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор отклоняет все запросы на вход в ожидании
            return
        roomState.waitingRemoteUsers.value?.users?.forEach { rejectRequestToJoin(it.id) }
    }

    /**
     * The waiting user is removed locally only after the request returns without throwing.
     */
    override fun rejectRequestToJoin(userId: String) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор отклоняет запрос
            return
        try {
            LLog.d(TAG, "rejectJoinRequestByModerator() peerId:$userId")
            socketIO.syncRequest("rejectJoinRequestByModerator") { data ->
                JsonUtils.jsonPut(data, "peerId", userId)
            }
            roomState.removeWaitingRemoteUser(userId)
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("rejectJoinRequestByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("rejectJoinRequestByModerator failed", e)
        }
    }

    /**
     * Sends peerId and the requested track kind as requestType; no local state is changed.
     */
    @Async
    override fun rejectUserPermission(requestData: RemoteUserRequestData) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор отклоняет запрос на включение видео и аудио пользователю
            return
        try {
            LLog.d(TAG, "rejectPermissionByModerator() peerId:${requestData.userId}, requestType:${requestData.requestedMediaTrack}")
            socketIO.syncRequest("rejectPermissionByModerator") { data ->
                JsonUtils.jsonPut(data, "peerId", requestData.userId)
                JsonUtils.jsonPut(data, "requestType", requestData.requestedMediaTrack.value)
            }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("rejectPermissionByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("rejectPermissionByModerator failed", e)
        }
    }

    /**
     * After a successful request the user is removed only from the waiting list; no other local
     * list is touched here.
     */
    @Async
    override fun removeUser(userId: String) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор удаляет участника из комнаты
            return

        try {
            LLog.d(TAG, "removeUserByModerator() peerId:$userId")
            socketIO.syncRequest("removeUserByModerator") { data ->
                JsonUtils.jsonPut(data, "peerId", userId)
            }
            roomState.removeWaitingRemoteUser(userId)
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("removeUserByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("removeUserByModerator failed", e)
        }
    }

    /**
     * The kind and status pair sets one permission for every user. For example, kind for the
     * camera with isOn false sends status false.
     */
    override fun setUsersPermission(mediaTrack: MediaTrackKind, isOn: Boolean) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор включает/отключает видеозапись или звук всем пользователям
            return
        try {
            LLog.d(TAG, "allReqTypesToggle() kind:${mediaTrack.value}, status:$isOn")
            socketIO.syncRequest("allReqTypesToggle") { data ->
                JsonUtils.jsonPut(data, "kind", mediaTrack.value)
                JsonUtils.jsonPut(data, "status", isOn)
            }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("allReqTypesToggle failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("allReqTypesToggle failed", e)
        }
    }

    /**
     * Turning the camera on is allowed for a moderator, or when camAllowed is exactly true; a null
     * value counts as not allowed. For example, a participant with camAllowed null only triggers
     * onRequestPermissionToEnableCamera, and the camera is left untouched. Turning it off pauses
     * the camera rather than removing the producer, so a later on-call takes the resumeCam branch.
     */
    @Async
    @WorkerThread
    override fun toggleCam(isOn: Boolean) {
        if (isOn) {
            //сначала проверка прав у admin на включение видео
            if (roomState.localUserState.value?.role == UserRole.MODERATOR || roomState.camAllowed.value == true) {
                //включить камеру
                ThreadWorkers.workHandler.post {
                    if (videoClient.isCamEnabled())
                        videoClient.resumeCam()
                    else
                        videoClient.enableCam()
                }
            } else {
                //запросить право на включение видео
                roomState.onRequestPermissionToEnableCamera.postValue(Unit)
            }
        } else {
            //выключается камера
            ThreadWorkers.workHandler.post {
                // Pausing keeps the producer, which is why isCamEnabled stays true afterwards.
                videoClient.pauseCam()
            }
        }
    }

    /**
     * Follows the same rules as toggleCam, using micAllowed. When off, the mic is muted rather
     * than removed. When on, it is unmuted if the audio client reports it enabled; otherwise it is
     * set up through enableMic.
     */
    @Async
    override fun toggleMic(isOn: Boolean) {
        if (isOn) {
            //сначала проверка прав у admin на включение микрофона
            if (roomState.localUserState.value?.role == UserRole.MODERATOR || roomState.micAllowed.value == true) {
                //включить микрофон
                ThreadWorkers.workHandler.post{
                    if (audioClient.isMicEnabled())
                        audioClient.unmuteMic()
                    else
                        audioClient.enableMic()
                }
            } else {
                //запросить право на включение микрофона
                roomState.onRequestPermissionToEnableMic.postValue(Unit)
            }
        } else {
            //выключается микрофон
            ThreadWorkers.workHandler.post {
                audioClient.muteMic()
            }
        }
    }

    /**
     * Sends the on or off status for the waiting room. The local room state is not updated here.
     */
    override fun toggleWaitingRoom(isOn: Boolean) {
        if (roomState.localUserState.value?.role != UserRole.MODERATOR)
        //Модератор включает/выключает зал ожидания
            return
        try {
            LLog.d(TAG, "waitingRoomToggle() status:$isOn")
            socketIO.syncRequest("waitingRoomToggle") { data ->
                JsonUtils.jsonPut(data, "status", isOn)
            }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("waitingRoomToggle failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("waitingRoomToggle failed", e)
        }
    }

    /**
     * Logs with the class tag. The message is passed as a lambda to LLog.e.
     */
    protected fun logError(message: String, throwable: Throwable) {
        LLog.e(TAG, throwable) { message }
    }

    /**
     * Performs no role check of its own, so callers must check the role first, as
     * acceptUserPermission does. Unlike askUserToEnable, it sends no fromModerator flag.
     */
    private fun acceptedPermission(requestData: RemoteUserRequestData) {
        try {
            LLog.d(
                TAG,
                "acceptedPermissionByModerator() peerId:${requestData.userId}, requestType:${requestData.requestedMediaTrack}"
            )
            socketIO.syncRequest("acceptedPermissionByModerator") { data ->
                JsonUtils.jsonPut(data, "peerId", requestData.userId)
                JsonUtils.jsonPut(data, "requestType", requestData.requestedMediaTrack.value)
            }
        } catch (e: SocketIOException) {
            e.printStackTrace()
            logError("acceptedPermissionByModerator failed", e)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError("acceptedPermissionByModerator failed", e)
        }
    }
}
