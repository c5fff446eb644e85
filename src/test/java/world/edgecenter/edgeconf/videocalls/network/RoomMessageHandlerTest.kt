/*
 * Feeds RoomMessageHandler hand-built server messages and error bodies, with no server, and checks
 * their effect on the shared room state and on the local user. The local user is a
 * java.lang.reflect.Proxy for ILocalUser that records each method called with its arguments, so a
 * test can check which device toggles the handler asked for. handle wraps a type and data pairs
 * into a {type, data} object, and error passes its pairs straight in as the error body. setUp runs
 * initSession before each test.
 */
package world.edgecenter.edgeconf.videocalls.network

import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.awaitMain
import world.edgecenter.edgeconf.videocalls.collect
import world.edgecenter.edgeconf.videocalls.collectNotices
import world.edgecenter.edgeconf.videocalls.initSession
import world.edgecenter.edgeconf.videocalls.localuser.ILocalUser
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.state.RemoteUserRequestData

@RunWith(RobolectricTestRunner::class)
class RoomMessageHandlerTest {
    private val calls = mutableListOf<String>()
    /**
     * Each proxied call returns null; args is null for methods with no parameters, hence orEmpty.
     */
    private val localUser = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILocalUser::class.java)) { _, method, args ->
        calls += "${method.name}${args.orEmpty().toList()}"
        null
    } as ILocalUser
    private val handler = object : RoomMessageHandler() {
        fun handle(type: String, vararg data: Pair<String, Any>) =
            handleEvents(JSONObject().put("type", type).put("data", JSONObject(data.toMap())), localUser)

        fun error(vararg data: Pair<String, Any>) = handleErrorEvents(JSONObject(data.toMap()))
    }
    /**
     * A getter, so it reads ECSession._roomState as set up by initSession in setUp.
     */
    private val state get() = ECSession._roomState

    @Before
    fun setUp() {
        initSession()
    }

    @Test
    fun moderatorMessagesChangeStateAndSwitchDevicesOff() {
        val requests = collect(state.requestToModerator)
        val disabled = collect(state.mediaTrackDisabledByModerator)
        handler.handle("requestToModerator", "peerId" to "p", "requestType" to "screen", "userName" to "P")
        // Only the "share" request type becomes an event (SHARE); the "screen" request yields
        // none.
        handler.handle("requestToModerator", "peerId" to "p", "requestType" to "share", "userName" to "P")
        // Audio false sets micAllowed false and calls toggleMic(false); video true sets camAllowed
        // true and calls nothing. The later video disable calls toggleCam(false).
        handler.handle("toggleByModerator", "kind" to "audio", "status" to false)
        handler.handle("toggleByModerator", "kind" to "video", "status" to true)
        handler.handle("disableProducerByModerator", "kind" to "video")
        // Waits on the last message's event, by which time the earlier ones have been handled.
        awaitMain { disabled.isNotEmpty() }

        assertEquals(listOf(RemoteUserRequestData(MediaTrackKind.SHARE, "p", "P")), requests)
        assertEquals(false, state.micAllowed.value)
        assertEquals(true, state.camAllowed.value)
        assertEquals(listOf(MediaTrackKind.VIDEO), disabled)
        assertEquals(listOf("toggleMic[false]", "toggleCam[false]"), calls)
    }

    @Test
    fun permissionAnswersAreForTheLocalUserOnly() {
        // Answers are compared with this local id, so the one for "other" is ignored.
        state.localUserState.value!!.id = "me"
        val accepted = collect(state.acceptedPermissionFromModerator)
        val asked = collect(state.moderatorRequestsToEnableMediaTrack)
        handler.handle("acceptedPermissionFromModerator", "peerId" to "other", "requestType" to "video")
        handler.handle("acceptedPermissionFromModerator", "peerId" to "me", "requestType" to "video")
        // With fromModerator set, a "share" answer produces nothing, while the "audio" one that
        // follows goes to moderatorRequestsToEnableMediaTrack instead of
        // acceptedPermissionFromModerator.
        handler.handle("acceptedPermissionFromModerator", "peerId" to "me", "requestType" to "share", "fromModerator" to true)
        handler.handle("acceptedPermissionFromModerator", "peerId" to "me", "requestType" to "audio", "fromModerator" to true)
        awaitMain { asked.isNotEmpty() }

        assertEquals(listOf(MediaTrackKind.VIDEO), accepted)
        assertEquals(listOf(MediaTrackKind.AUDIO), asked)
    }

    @Test
    fun peerMessagesKeepTheRoomCurrent() {
        val notices = collectNotices()
        handler.handle("newPeer", "id" to "p", "displayName" to "P")
        handler.handle("moderatorIsAskedToJoin", "peerId" to "w", "displayName" to "W")
        handler.handle("peerDisplayNameChanged", "peerId" to "p", "displayName" to "Q", "oldDisplayName" to "P")
        handler.handle("consumerPaused", "consumerId" to "unknown", "peerId" to "p")
        // Four notices: join, waiting, rename, and a pause of an unknown consumer, whose name in
        // the text is null.
        awaitMain { notices.size == 4 }
        assertEquals("Q", state.remoteUsers.value?.getUser("p")?.displayName)
        assertEquals("W", state.waitingRemoteUsers.value?.getUser("w")?.displayName)

        // The leave notice uses the current name Q, and an acceptance with no data still sets the
        // waiting state to ACCEPTED.
        handler.handle("peerClosed", "peerId" to "p", "displayName" to "Q")
        handler.handle("moderatorAcceptedJoinRequest")
        awaitMain { notices.size == 5 }
        assertEquals(null, state.remoteUsers.value?.getUser("p"))
        assertEquals(WaitingState.ACCEPTED, state.waitingState.value)
        assertEquals(
            listOf("P,p has joined the room", "W,w in waiting", "P is now Q", "null has disabled for p", "Q,p has left the room"),
            notices
        )
    }

    @Test
    fun serverErrorsBecomeAccessNotices() {
        val notices = collect(state.notify)
        // The start time is taken into the notice text; the unknown code gives no notice, so two
        // notices result from three errors.
        handler.error("error" to "eventNotStartedYet", "time" to "tomorrow")
        handler.error("error" to "unknownCode")
        handler.error("error" to "wrongRoomId")
        awaitMain { notices.size == 2 }
        assertEquals(listOf("Мероприятие ещё не началось.\nСтарт tomorrow", "Неверный id комнаты"), notices.map { it.text })
        assertEquals(setOf(NotifyType.ACCESS_ERROR), notices.map { it.type }.toSet())
    }
}
