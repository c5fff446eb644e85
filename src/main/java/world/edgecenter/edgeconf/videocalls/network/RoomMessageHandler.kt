/*
 * Turns incoming room signalling messages and error payloads, each a JSON object, into changes on
 * the shared RoomState and, for some moderator commands, into calls on the local user. Subclasses
 * pass each message to handleEvents, which switches on its "type" string, reads the fields that
 * type needs from its "data" object, and then updates state or queues a notification.
 * handleErrorEvents does the same for the "error" string and reports each known code as an
 * ACCESS_ERROR notification. All state calls go through the roomState property, which reads
 * ECSession's room state on every access. Unknown types and errors are only logged, and only when
 * LLog allows error-level logging for TAG.
 */
package world.edgecenter.edgeconf.videocalls.network

import android.util.Log

import androidx.annotation.WorkerThread

import java.text.DateFormat
import java.util.Date

import org.json.JSONObject

import timber.log.Timber

import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.localuser.ILocalUser
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.model.Originator
import world.edgecenter.edgeconf.videocalls.state.RemoteUserRequestData
import world.edgecenter.edgeconf.videocalls.state.RoomState

/**
 * Open so that a subclass that receives messages can call the protected handlers; it holds no
 * state of its own.
 */
internal open class RoomMessageHandler {

    /**
     * Not cached: each read goes to ECSession._roomState, so every message acts on whatever
     * session state is current at that moment.
     */
    internal val roomState: RoomState
        get() = ECSession._roomState

    /**
     * Every branch except the two join-decision types, dataConsumerClosed and unknown types
     * returns early when "data" is missing or not an object. Required fields are read with
     * getString or getBoolean, which throw JSONException when the field is absent, and nothing
     * here catches it. Optional fields use opt* accessors, which fall back to a default instead of
     * throwing.
     */
    @WorkerThread
    protected fun handleEvents(message: JSONObject, localUser: ILocalUser?) {
        // optString never returns null, so a message without a type falls through to the
        // unknown-type log.
        val type = message.optString("type")
        val data = message.optJSONObject("data")
        when (type) {
            "requestToModerator" -> {
                data ?: return
                // Only the three known kinds produce a request; any other requestType drops the
                // message without touching state.
                val requestedMediaTrack: MediaTrackKind = when(data.getString("requestType")) {
                    MediaTrackKind.AUDIO.value -> MediaTrackKind.AUDIO
                    MediaTrackKind.VIDEO.value -> MediaTrackKind.VIDEO
                    MediaTrackKind.SHARE.value -> MediaTrackKind.SHARE
                    else -> return
                }
                // The user id is taken from peerId, and both peerId and userName are required
                // fields.
                val remoteUserRequestData = RemoteUserRequestData(
                    requestedMediaTrack = requestedMediaTrack,
                    userId = data.getString("peerId"),
                    userName = data.getString("userName")
                )
                roomState.requestToModerator(remoteUserRequestData)
            }
            "peerDisplayNameChanged" -> {
                data ?: return
                val userId = data.getString("peerId")
                val displayName = data.optString("displayName")
                val oldDisplayName = data.optString("oldDisplayName")
                roomState.changeDisplayNameOfRemoteUser(userId, displayName)
                roomState.addNotify(
                    "$oldDisplayName is now $displayName"
                )
            }
            "consumerLayersChanged" -> {
                data ?: return
                val consumerId = data.getString("consumerId")
                // Missing layer fields default to 0 through optInt.
                val spatialLayer = data.optInt("spatialLayer")
                val temporalLayer = data.optInt("temporalLayer")
                roomState.setConsumerCurrentLayers(consumerId, spatialLayer, temporalLayer)
            }
            "consumerClosed" -> {
                data ?: return
                val consumerId = data.getString("consumerId")
                roomState.removeConsumer(consumerId)
            }
            "acceptedPermissionFromModerator" -> {
                data ?: return
                val peerId = data.getString("peerId")
                // Applies only to the local user: if localUserState is null or its id differs from
                // peerId, the message is ignored.
                val localUserState = roomState.localUserState.value
                if (localUserState?.id != peerId) return
                val requestType = data.getString("requestType")
                // has() guards getBoolean, so a missing fromModerator flag is read as false and
                // treated as an acceptance of the user's own request. Only AUDIO and VIDEO are
                // handled in either case; any other request type, SHARE included, does nothing.
                if (data.has("fromModerator") && data.getBoolean("fromModerator")) {
                    // Moderator asks to enable the media track
                    when (requestType) {
                        MediaTrackKind.AUDIO.value -> roomState.moderatorRequestsToEnableMediaTrack(MediaTrackKind.AUDIO)
                        MediaTrackKind.VIDEO.value -> roomState.moderatorRequestsToEnableMediaTrack(MediaTrackKind.VIDEO)
                    }
                } else {
                    // Moderator accepted the user's request for the media track
                    when (requestType) {
                        MediaTrackKind.AUDIO.value -> roomState.acceptedPermissionFromModerator(MediaTrackKind.AUDIO)
                        MediaTrackKind.VIDEO.value -> roomState.acceptedPermissionFromModerator(MediaTrackKind.VIDEO)
                    }
                }
            }
            "consumerPaused", "trackWasClosed" -> {
                data ?: return
                val consumerId = data.getString("consumerId")
                // The same handler serves both message types. State is updated first; then the
                // kind is looked up from the current consumers value, only to build the
                // notification text.
                roomState.setConsumerPaused(consumerId, Originator.REMOTE)
                val kind = roomState.consumers.value?.getConsumer(consumerId)?.consumer?.kind
                val peerId = data.getString("peerId")
                roomState.addNotify(
                    "$kind has disabled for $peerId"
                )
            }
            "toggleByModerator" -> {
                data ?: return
                val kind = data.getString("kind")
                val status = data.getBoolean("status")
                // For audio and video, a disallow both records the moderator decision and switches
                // the local device off, while an allow only updates state and leaves the device as
                // it is. When localUser is null, only state changes. Unknown kinds are ignored.
                when (kind) {
                    MediaTrackKind.AUDIO.value -> {
                        if (status) {
                            roomState.micAllowedByModerator()
                        } else {
                            roomState.micDisallowedByModerator()
                            localUser?.toggleMic(false)
                        }
                    }
                    MediaTrackKind.VIDEO.value -> {
                        if (status) {
                            roomState.camAllowedByModerator()
                        } else {
                            roomState.camDisallowedByModerator()
                            localUser?.toggleCam(false)
                        }
                    }
                    "attachFiles" -> {
                        if (status) {
                            roomState.attachFilesInChatAllowedByModerator()
                        } else {
                            roomState.attachFilesInChatDisallowedByModerator()
                        }
                    }
                }
            }
            "consumerScore" -> {
                data ?: return
                val consumerId = data.getString("consumerId")
                // optJSONArray lets score be null here, whereas producerScore below uses
                // getJSONArray and throws when score is missing.
                val score = data.optJSONArray("score")
                roomState.setConsumerScore(consumerId, score)
            }
            "trackWasReplaced", "consumerResumed" -> {
                data ?: return
                val consumerId = data.getString("consumerId")
                roomState.setConsumerResumed(consumerId, Originator.REMOTE)
                val kind = roomState.consumers.value?.getConsumer(consumerId)?.consumer?.kind
                val peerId = data.getString("peerId")
                roomState.addNotify(
                    "$kind has enabled for $peerId"
                )
            }
            "dataConsumerClosed" -> {
                // ignored
            }
            "disableProducerByModerator" -> {
                data ?: return
                // Unlike toggleByModerator, this branch has no allow case: a matching kind always
                // records the disable and switches the local device off. Other kinds are ignored.
                when (data.getString("kind")) {
                    MediaTrackKind.AUDIO.value -> {
                        roomState.disableMediaTrackByModerator(MediaTrackKind.AUDIO)
                        localUser?.toggleMic(false)
                    }
                    MediaTrackKind.VIDEO.value -> {
                        roomState.disableMediaTrackByModerator(MediaTrackKind.VIDEO)
                        localUser?.toggleCam(false)
                    }
                }
            }
            // a remote user waits for the moderator to let them in
            "moderatorIsAskedToJoin" -> {
                data ?: return
                val id = data.getString("peerId")
                val displayName = data.optString("displayName")
                // The whole data object is stored for the waiting user under its peerId.
                roomState.addWaitingRemoteUser(id, data)
                roomState.addNotify(
                    "$displayName,$id in waiting"
                )
            }
            "newPeer" -> {
                data ?: return
                // newPeer keys the user by "id", not by "peerId" as the other peer messages do.
                val id = data.getString("id")
                val displayName = data.optString("displayName")
                roomState.addRemoteUser(id, data)
                roomState.addNotify(
                    "$displayName,$id has joined the room"
                )
            }
            "moderatorAcceptedJoinRequest" -> {
                // These two join-decision types carry no data and are handled even when it is
                // absent. The value is posted instead of set directly, which fits the
                // worker-thread annotation on this method.
                roomState.waitingState.postValue(WaitingState.ACCEPTED)
            }
            "moderatorRejectedJoinRequest" -> {
                roomState.waitingState.postValue(WaitingState.REJECTED)
            }
            "peerClosed" -> {
                data ?: return
                val peerClosedId = data.getString("peerId")
                val peerClosedDisplayName = data.optString("displayName")
                // The user is removed before the notification is queued. The display name in the
                // text comes from the message itself, not from stored state.
                roomState.removeRemoteUser(peerClosedId)
                roomState.addNotify(
                    "$peerClosedDisplayName,$peerClosedId has left the room"
                )
            }
            "setChatSettings" -> {
                data ?: return
                // The raw settings object goes to the listener, if one is registered, before the
                // server URL is logged.
                ECSession.onAvailableChatListener?.invoke(data)
                // serverURL is null when parseServerOptions is absent.
                val parseServerOptions = data.optJSONObject("parseServerOptions")
                val serverURL = parseServerOptions?.optString("serverURL")
                if (LLog.isLoggable(Log.ERROR, TAG)) {
                    // Timber.tag applies only to the next log call, so it must come directly
                    // before Timber.e.
                    Timber.tag(TAG)
                    Timber.e("setChatSettings serverURL: $serverURL")
                }
            }
            "producerScore" -> {
                data ?: return
                val producerId = data.getString("producerId")
                val score = data.getJSONArray("score")
                roomState.setProducerScore(producerId, score)
            }
            else -> {
                if (LLog.isLoggable(Log.ERROR, TAG)) {
                    Timber.tag(TAG)
                    Timber.e("unknown socketIO message.type $type")
                }
            }
        }
    }

    /**
     * Maps the "error" code to a fixed user-facing message and queues it as an ACCESS_ERROR
     * notification. Only opt* accessors are used here, so a malformed payload never throws and at
     * worst ends in the unknown-error log.
     */
    protected fun handleErrorEvents(errorData: JSONObject) {
        val error = errorData.optString("error")
        when (error) {
            "wrongAccessToken" -> {
                val message = "Невалидный токен"
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "nonExistingToken" -> {
                val message = "Нет токена в данных"
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "connectionError" -> {
                val message = "Ошибка соединения с сервером."
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "peerAlreadyEntered" -> {
                val message = "Кто-то зашел в комнату с вашим id"
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "wrongRoomId" -> {
                val message = "Неверный id комнаты"
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "accessRoomReject" -> {
                val message = "Доступ к комнате ограничен организатором. Обратитесь к вашему организатору."
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "mismatchRoomId" -> {
                val message = "Указано неверное значение идентификатора комнаты. Свяжитесь с администратором для получения корректной ссылки"
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "webinarWithSameRoomIdExist" -> {
                val message = "Извините, вы пытаетесь открыть комнату, атрибут и идентификатор комнаты которой уже используются другим типом комнаты. Идентификаторы комнат для /call/ и /webinar/ должны отличаться."
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "callWithSameRoomIdExist" -> {
                // Uses the same text as webinarWithSameRoomIdExist, so both room-type conflicts
                // look the same to the user.
                val message = "Извините, вы пытаетесь открыть комнату, атрибут и идентификатор комнаты которой уже используются другим типом комнаты. Идентификаторы комнат для /call/ и /webinar/ должны отличаться."
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "eventNotStartedYet" -> {
                // optLong returns 0 when time is missing or not numeric. A non-zero value is
                // treated as epoch milliseconds and formatted in the default locale's date-time
                // style. Otherwise the raw time field is inserted as text.
                val time: Long = errorData.optLong("time")
                val formatTime: String = if (time != 0L) {
                    val date = Date(time)
                    val format = DateFormat.getDateTimeInstance()
                    format.format(date)
                } else errorData.optString("time")
                // The single %s placeholder receives formatTime through Kotlin's String.format.
                val message = "Мероприятие ещё не началось.\nСтарт %s".format(formatTime)
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            "accessDenied" -> {
                val message = "Доступ запрещён, обратитесь к вашему администратору"
                roomState.addNotify(NotifyType.ACCESS_ERROR, message)
            }
            else -> {
                if (LLog.isLoggable(Log.ERROR, TAG)) {
                    Timber.tag(TAG)
                    Timber.e("unknown error message: $error")
                }
            }
        }
    }

    /**
     * Shared error logging for subclasses. The throwable goes to Timber together with the message,
     * so its stack trace is logged, but only when error logging is enabled for TAG.
     */
    protected fun logError(message: String, throwable: Throwable) {
        if (LLog.isLoggable(Log.ERROR, TAG)) {
            Timber.tag(TAG)
            Timber.e(throwable, message)
        }
    }

    companion object {
        /**
         * The one tag used both for the isLoggable checks and for every log call in this class.
         */
        const val TAG: String = "RoomMessageHandler"
    }

}
