package world.edgecenter.edgeconf.videocalls.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.Peer
import world.edgecenter.edgeconf.videocalls.awaitMain
import world.edgecenter.edgeconf.videocalls.initSession
import world.edgecenter.edgeconf.videocalls.joinRoom
import world.edgecenter.edgeconf.videocalls.leaveRoom
import world.edgecenter.edgeconf.videocalls.model.UserRole
import world.edgecenter.edgeconf.videocalls.startServer

@RunWith(RobolectricTestRunner::class)
class RoomClientTest {
    private val peers = mutableListOf<Peer>()

    @Before
    fun setUp() {
        startServer()
        initSession()
    }

    @After
    fun tearDown() {
        peers.forEach { it.close() }
        leaveRoom()
    }

    @Test
    fun joinSeesThePeersAlreadyThere() {
        val bob = Peer("join-room", "bob").also { peers += it }
        bob.join()
        val notices = mutableListOf<String>()
        ECSession.roomState.notify.observeForever { notices += it.text }

        joinRoom("join-room", "Alice")

        val state = ECSession.roomState
        awaitMain { state.remoteUsers.value?.getUser("bob") != null }
        assertEquals(UserRole.DEFAULT, state.localUserState.value?.role)
        assertEquals("bob", state.remoteUsers.value?.getUser("bob")?.displayName)
        assertTrue(notices.toString(), "You are in the room!" in notices)
        assertEquals("Alice", bob.await("newPeer").getString("displayName"))
    }
}
