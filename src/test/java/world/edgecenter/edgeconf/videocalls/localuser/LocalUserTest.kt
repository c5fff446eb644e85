/*
 * Drives the local user's moderator and participant actions against the test room server through
 * the shared RoomTest fixture. Each action is checked in one of two ways: a scripted peer's await
 * returns the named server message it received, or awaitMain polls the room state on the main
 * thread until it changes. Within a test the steps run in a fixed order, and each await comes
 * right after the call that sends that message. An event name awaited twice therefore expects two
 * separate sends.
 */
package world.edgecenter.edgeconf.videocalls.localuser

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.RoomTest
import world.edgecenter.edgeconf.videocalls.awaitMain
import world.edgecenter.edgeconf.videocalls.collect
import world.edgecenter.edgeconf.videocalls.joinRoom
import world.edgecenter.edgeconf.videocalls.network.ConnectionState
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.state.RemoteUserRequestData

@RunWith(RobolectricTestRunner::class)
class LocalUserTest : RoomTest() {
    /**
     * A getter, so every use reads ECSession.localUser afresh and follows the session the fixture
     * set up for the current test.
     */
    private val localUser get() = ECSession.localUser

    @Test
    fun moderatorAnswersAndCommandsParticipants() {
        joinRoom("moderator-room", "Alice")
        val bob = peer("moderator-room", "bob")
        // The request carries bob's id, so both the accept and the reject answers are addressed to
        // him; the kind comes back in lowercase as requestType "video".
        val request = RemoteUserRequestData(MediaTrackKind.VIDEO, "bob", "Bob")

        localUser.acceptUserPermission(request)
        assertEquals("video", bob.await("acceptedPermissionFromModerator").getString("requestType"))
        localUser.rejectUserPermission(request)
        assertEquals("video", bob.await("rejectedPermissionFromModerator").getString("requestType"))
        // Asking a user to enable a device reuses the accepted-permission message, marked with
        // fromModerator rather than sent as a separate type.
        localUser.askUserToEnable("bob", MediaTrackKind.AUDIO)
        assertTrue(bob.await("acceptedPermissionFromModerator").getBoolean("fromModerator"))
        localUser.disableMediaTrackForUser("bob", MediaTrackKind.VIDEO)
        assertEquals("video", bob.await("disableProducerByModerator").getString("kind"))
        // Bob is the only other user in the room, so he alone receives this disable.
        localUser.disableMediaTracksForOtherUsers(MediaTrackKind.AUDIO)
        assertEquals("audio", bob.await("disableProducerByModerator").getString("kind"))
        localUser.setUsersPermission(MediaTrackKind.VIDEO, false)
        assertFalse(bob.await("toggleByModerator").getBoolean("status"))
        localUser.removeUser("bob")
        bob.await("removedByModerator")
        // Removal shows locally as well: bob drops out of remoteUsers.
        awaitMain { state.remoteUsers.value?.getUser("bob") == null }
    }

    @Test
    fun moderatorLetsWaitingPeersInOrNot() {
        joinRoom("lobby-room", "Alice")
        // The waiting room is switched on before anyone asks, so each askModeratorToJoin lands in
        // waitingRemoteUsers instead of admitting the peer.
        localUser.toggleWaitingRoom(true)
        // join = false keeps these peers outside the room, so asking the moderator is their only
        // way in.
        fun ask(id: String) = peer("lobby-room", id, join = false).apply {
            request("askModeratorToJoin", JSONObject().put("displayName", id))
        }
        val (p1, p2, p3) = listOf("p1", "p2", "p3").map(::ask)
        awaitMain { state.waitingRemoteUsers.value?.users?.size == 3 }

        localUser.acceptRequestToJoin("p1")
        p1.await("moderatorAcceptedJoinRequest")
        localUser.rejectRequestToJoin("p2")
        p2.await("moderatorRejectedJoinRequest")
        // After one accept and one reject, only p3 is left waiting.
        awaitMain { state.waitingRemoteUsers.value?.users?.map { it.id } == listOf("p3") }
        localUser.acceptAllRequestsToJoin()
        p3.await("moderatorAcceptedJoinRequest")

        val (p4, p5) = listOf("p4", "p5").map(::ask)
        awaitMain { state.waitingRemoteUsers.value?.users?.size == 2 }
        // removeUser also works on a user who is still waiting, and takes them off the waiting
        // list.
        localUser.removeUser("p5")
        p5.await("removedByModerator")
        awaitMain { state.waitingRemoteUsers.value?.getUser("p5") == null }
        localUser.rejectAllRequestsToJoin()
        p4.await("moderatorRejectedJoinRequest")
        awaitMain { state.waitingRemoteUsers.value?.users?.isEmpty() == true }
    }

    @Test
    fun participantFollowsTheModerator() {
        // The moderator peer is in the room first, so Alice joins as a participant and her device
        // requests go through the moderator.
        val moderator = peer("no-camera", "mod")
        val alice = joinRoom("no-camera", "Alice")

        localUser.askModeratorToEnable(MediaTrackKind.VIDEO)
        assertEquals(alice.id, moderator.await("requestToModerator").getString("peerId"))
        val cameraRequests = collect(state.onRequestPermissionToEnableCamera)
        // As a participant here, turning the camera on emits one permission request event.
        localUser.toggleCam(true)
        awaitMain { cameraRequests.size == 1 }

        val closed = collect(state.closedByModerator)
        moderator.request("removeUserByModerator", JSONObject().put("peerId", alice.id))
        // A removal by the moderator both emits closedByModerator and takes the connection to
        // Closed.
        awaitMain { closed.size == 1 && state.connectionState.value == ConnectionState.Closed }
    }
}
