/*
 * End-to-end tests of the room client against the test server. They cover joining, server errors
 * turned into notices, publishing and pausing camera and mic, consuming other peers' producers,
 * renaming, per-user video quality, leaving and rejoining, reconnecting after a server restart,
 * and the waiting room. Each test acts through ECSession and its local user, then checks the
 * scripted peer's received messages or polls the room state with awaitMain. Every test uses its
 * own room name, so peers from one test never share a room with another test.
 */
package world.edgecenter.edgeconf.videocalls.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.HOST
import world.edgecenter.edgeconf.videocalls.PORT
import world.edgecenter.edgeconf.videocalls.RoomTest
import world.edgecenter.edgeconf.videocalls.awaitMain
import world.edgecenter.edgeconf.videocalls.collectNotices
import world.edgecenter.edgeconf.videocalls.joinRoom
import world.edgecenter.edgeconf.videocalls.leaveRoom
import world.edgecenter.edgeconf.videocalls.serverSetup
import world.edgecenter.edgeconf.videocalls.startServer
import world.edgecenter.edgeconf.videocalls.localuser.LocalUserInfo
import world.edgecenter.edgeconf.videocalls.model.Consumers
import world.edgecenter.edgeconf.videocalls.model.DeviceInfo
import world.edgecenter.edgeconf.videocalls.model.TrackSource
import world.edgecenter.edgeconf.videocalls.model.UserRole
import world.edgecenter.edgeconf.videocalls.room.RoomParams

@RunWith(RobolectricTestRunner::class)
class RoomClientTest : RoomTest() {

    /**
     * Returns the first consumer belonging to userId, or null if no consumers exist yet or none
     * come from that user.
     */
    private fun consumerOf(userId: String): Consumers.ConsumerWrapper? =
        state.consumers.value?.consumers?.find { it.userId == userId }

    @Test
    fun joinSeesThePeersAlreadyThere() {
        val bob = peer("join-room", "bob")
        val notices = collectNotices()
        val chatSettings = mutableListOf<JSONObject>()
        // Collects the chat settings delivered on join; the listener is cleared once they arrive
        // so it does not outlive the test.
        ECSession.onAvailableChatListener = { chatSettings += it }

        joinRoom("join-room", "Alice")

        // Bob and the chat settings can arrive separately, so the wait covers both.
        awaitMain { state.remoteUsers.value?.getUser("bob") != null && chatSettings.isNotEmpty() }
        ECSession.onAvailableChatListener = null
        // Alice joins after bob, so she gets the default role rather than moderator.
        assertEquals(UserRole.DEFAULT, state.localUserState.value?.role)
        assertEquals("bob", state.remoteUsers.value?.getUser("bob")?.displayName)
        assertEquals(DeviceInfo("firefox", "Firefox", "120"), state.remoteUsers.value?.getUser("bob")?.device)
        assertTrue(notices.toString(), "You are in the room!" in notices)
        assertEquals("Alice", bob.await("newPeer").getString("displayName"))
        assertEquals("https://chat.provider-a.example/parse",
            chatSettings.single().getJSONObject("parseServerOptions").getString("serverURL"))
    }

    @Test
    fun serverErrorsBecomeNotices() {
        peer("error-room", "twin")
        val notices = collectNotices()
        // Alice uses id "twin", the same id as the peer already in the room, and the server's
        // answer becomes a notice.
        ECSession.setConnectionParams(LocalUserInfo("Twin", id = "twin"), RoomParams(HOST, "error-room", PORT))
        ECSession.connect()
        awaitMain { "Кто-то зашел в комнату с вашим id" in notices }
    }

    @Test
    fun publishesCameraAndMic() {
        joinRoom("publish-room", "Alice")
        // Alice is first in this room, so she is made moderator.
        assertEquals(UserRole.MODERATOR, state.localUserState.value?.role)
        val bob = peer("publish-room", "bob")

        // forceH264 holds only while the camera is turned on and is restored in finally, so later
        // tests get the default codec; bob's first codec then reads video/H264.
        ECSession.cameraParams.forceH264 = true
        try {
            ECSession.localUser.toggleCam(true)
            awaitMain { state.producers.value?.filter(TrackSource.CAM) != null }
        } finally {
            ECSession.cameraParams.forceH264 = false
        }
        // Keeps the producer object so its paused flag can be watched across the later toggles.
        val cam = state.producers.value?.filter(TrackSource.CAM)!!.producer
        val video = bob.await("newConsumer")
        assertEquals("video/H264", video.getJSONObject("rtpParameters").getJSONArray("codecs").getJSONObject(0)
            .getString("mimeType"))

        // Turning the camera off pauses the same producer instead of replacing it; turning it on
        // resumes that producer.
        ECSession.localUser.toggleCam(false)
        awaitMain { cam.paused }
        bob.await("consumerPaused")
        ECSession.localUser.toggleCam(true)
        awaitMain { !cam.paused }
        bob.await("consumerResumed")

        // Audio-only resumes the camera that it paused, and only that one.
        ECSession.localUser.enableAudioOnly()
        awaitMain { cam.paused }
        ECSession.localUser.disableAudioOnly()
        awaitMain { !cam.paused }
        // The camera is now off by the user's choice, so the enable/disable audio-only pair must
        // leave it paused.
        ECSession.localUser.toggleCam(false)
        ECSession.localUser.enableAudioOnly()
        ECSession.localUser.disableAudioOnly()
        // The mic's first use creates a new producer, which bob receives as an audio consumer.
        ECSession.localUser.toggleMic(true)
        awaitMain { state.producers.value?.filter(TrackSource.MIC) != null }
        assertTrue(cam.paused)
        assertEquals("audio", bob.await("newConsumer").getString("kind"))
    }

    @Test
    fun receivesOtherPeers() {
        val bob = peer("receive-room", "bob")
        joinRoom("receive-room", "Alice")
        // produce returns the id of bob's new producer.
        val producerId = bob.produce("video", "cam")
        awaitMain { consumerOf("bob") != null }
        val consumer = consumerOf("bob")!!
        assertEquals("video", consumer.mediaTrackKind)
        // Bob's user entry lists exactly this one consumer id.
        awaitMain { state.remoteUsers.value?.getUser("bob")?.consumerIDs == listOf(consumer.consumer.id) }

        // A remote pause sets isRemotelyPaused; audio-only separately sets and clears
        // isLocallyPaused.
        bob.request("pauseProducer", JSONObject().put("producerId", producerId))
        awaitMain { consumer.isRemotelyPaused }
        ECSession.localUser.enableAudioOnly()
        awaitMain { consumer.isLocallyPaused }
        ECSession.localUser.disableAudioOnly()
        awaitMain { !consumer.isLocallyPaused }
        bob.request("changeDisplayName", JSONObject().put("displayName", "Bobby"))
        awaitMain { state.remoteUsers.value?.getUser("bob")?.displayName == "Bobby" }

        bob.close()
        // Closing the peer removes both its user entry and its consumers.
        awaitMain { state.remoteUsers.value?.getUser("bob") == null && consumerOf("bob") == null }
    }

    @Test
    fun changesDisplayNameOrKeepsTheOldOne() {
        joinRoom("name-room", "Alice")
        val bob = peer("name-room", "bob")
        ECSession.localUser.changeDisplayName("Alicia")
        awaitMain { state.localUserState.value?.displayName == "Alicia" }
        assertEquals("Alicia", bob.await("peerDisplayNameChanged").getString("displayName"))

        val notices = collectNotices()
        // An empty name is refused with a notice, and the earlier name stays.
        ECSession.localUser.changeDisplayName("")
        awaitMain { notices.any { it.startsWith("Невозможно изменить имя.") } }
        assertEquals("Alicia", state.localUserState.value?.displayName)
    }

    @Test
    fun maxQualityForOneUserThenReset() {
        peer("quality-room", "bob").produce("video", "cam")
        peer("quality-room", "carol").produce("video", "cam")
        joinRoom("quality-room", "Alice")
        awaitMain { consumerOf("bob") != null && consumerOf("carol") != null }

        // Only bob's consumer moves to spatial layer 2 while carol's stays at -1; the reset then
        // sets both to 0.
        ECSession.setMaxVideoQualityForUser("bob")
        awaitMain { consumerOf("bob")!!.spatialLayer == 2 }
        assertEquals(-1, consumerOf("carol")!!.spatialLayer)
        ECSession.resetVideoQualities()
        awaitMain { consumerOf("bob")!!.spatialLayer == 0 && consumerOf("carol")!!.spatialLayer == 0 }
    }

    @Test
    fun leavesAndJoinsAgain() {
        val bob = peer("leave-room", "bob")
        joinRoom("leave-room", "Alice")
        ECSession.localUser.toggleMic(true)
        awaitMain { state.producers.value?.filter(TrackSource.MIC) != null }

        // Leaving closes the local mic producer and clears the remote users, and bob gets
        // peerClosed.
        leaveRoom()
        bob.await("peerClosed")
        assertNull(state.producers.value?.filter(TrackSource.MIC))
        assertNull(state.remoteUsers.value?.getUser("bob"))

        // Rejoining with the same parameters works, and bob sees Alice arrive as a new peer again.
        joinRoom("leave-room", "Alice")
        bob.await("newPeer")
    }

    @Test
    fun joinsAgainAfterTheServerRestarts() {
        joinRoom("restart-room", "Alice")
        ECSession.localUser.toggleCam(true)
        ECSession.localUser.toggleMic(true)
        awaitMain { state.producers.value?.filter(TrackSource.MIC) != null }

        // Stopping the server drops the client to Disconnected; it reconnects on its own after
        // startServer, within a longer 30-second wait.
        serverSetup("stop")
        awaitMain { state.connectionState.value == ConnectionState.Disconnected }
        startServer()
        awaitMain(30_000) { state.connectionState.value == ConnectionState.Connected }
        val bob = peer("restart-room", "bob", join = false)
        // A new peer sees only Alice and receives both her video and her audio, so her producers
        // were made again after the reconnect.
        assertEquals(listOf("Alice"), bob.join().getJSONArray("peers").let { peers ->
            (0 until peers.length()).map { peers.getJSONObject(it).getString("displayName") }
        })
        assertEquals(setOf("video", "audio"), setOf(bob.await("newConsumer"), bob.await("newConsumer")).map {
            it.getString("kind")
        }.toSet())
    }

    @Test
    fun waitingRoomRejectsThenAccepts() {
        val moderator = peer("waiting-room", "mod")
        ECSession.setConnectionParams(LocalUserInfo("Wait"), RoomParams(HOST, "waiting-room", PORT))
        ECSession.connect()
        // A joiner who is not moderator in this room is put in the waiting state.
        awaitMain { state.waitingState.value == WaitingState.IN_WAITING }
        val waiting = moderator.await("moderatorIsAskedToJoin").getString("peerId")
        moderator.request("rejectJoinRequestByModerator", JSONObject().put("peerId", waiting))
        awaitMain { state.waitingState.value == WaitingState.REJECTED }
        // After the rejection, leaving and connecting again reuses the same connection parameters.
        leaveRoom()

        ECSession.connect()
        awaitMain { state.waitingState.value == WaitingState.IN_WAITING }
        moderator.await("moderatorIsAskedToJoin")
        // Accepts the peerId taken from the first request, so the second attempt must keep the
        // same local id.
        moderator.request("acceptJoinRequestByModerator", JSONObject().put("peerId", waiting))
        awaitMain { state.connectionState.value == ConnectionState.Connected }
    }
}
