/*
 * Drives one call end to end under Robolectric. The test method starts the SDK, waits until room
 * state can be read, and asks for the room config; the success callback join() wires observers
 * onto the room state and connects. Nothing blocks on the network. Instead runMainLoop keeps
 * draining the main looper on the test thread, so posted state updates and listener callbacks run
 * inside it. After the configured number of seconds the session is closed, and the loop waits for
 * the Closed state before the test ends.
 */
package world.edgecenter.edgeconf.videocalls.example

import android.Manifest
import android.os.Looper
import android.util.Log
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.edgecenter.edgeconf.videocalls.ECAuthResultListener
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.localuser.LocalUserInfo
import world.edgecenter.edgeconf.videocalls.logger.Logger
import world.edgecenter.edgeconf.videocalls.model.TrackSource
import world.edgecenter.edgeconf.videocalls.network.ConnectionState
import world.edgecenter.edgeconf.videocalls.room.RoomParams

/**
 * What an app does with the SDK: start it, fetch the room's config, join with camera and mic on,
 * show each change of the room state, and leave after some seconds. Robolectric is the Android
 * host here; the call server is the stand-in in stubs/server. Settings are system properties:
 * example.name, example.room, example.host, example.port, example.seconds (example/run.sh sets them).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * Each setting reads the system property example.<key> and falls back to the default. For
     * example, with no example.port the port is 443, and a non-numeric value makes toInt throw
     * while the class is being built.
     */
    private fun setting(key: String, default: String) = System.getProperty("example.$key") ?: default
    private val name = setting("name", "Alice")
    private val room = setting("room", "example")
    private val host = setting("host", "meet.tenant-one.example")
    private val port = setting("port", "443").toInt()
    private val seconds = setting("seconds", "15").toLong()

    private fun show(text: String) = println("[$name] $text")

    /**
     * Drains the main looper about every 20 ms until millis have passed, or earlier once until
     * returns true. With the default until, it always runs the full time.
     */
    private fun runMainLoop(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Camera and microphone are granted before init, so nothing in the run has to ask the user
        // for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ECSession.init(app)
        ECSession.addLogger(object : Logger {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = show("log $tag: $message")
            override fun isLoggable(priority: Int, tag: String?) = priority >= Log.WARN
        })
        // Polls until reading ECSession.roomState stops throwing, and gives up after 5 seconds
        // either way.
        runMainLoop(5_000) { runCatching { ECSession.roomState }.isSuccess }
        ECSession.authAndConfigure(host, room, object : ECAuthResultListener {
            // join runs from the config callback, so connecting starts only after the config has
            // loaded.
            override fun onSuccess() = join()
            override fun onVersionDeprecated(minVersion: String) = show("the server needs SDK $minVersion")
            override fun onFailure(exception: Exception?) = show("config failed: ${exception?.message}")
        })
        // Keeps the call alive for the configured time while callbacks fire. For example, the
        // default of 15 gives 15,000 ms of looper time.
        runMainLoop(seconds * 1000)
        ECSession.close()
        // Waits up to 5 seconds for the connection state to read Closed, which RoomClient sets as
        // the last step of its teardown.
        runMainLoop(5_000) { ECSession.roomState.connectionState.value == ConnectionState.Closed }
    }

    private fun join() {
        show("config loaded, joining $room on $host:$port")
        val state = ECSession.roomState
        // These observers are never removed. Each one fires on the main looper while runMainLoop
        // drains it.
        state.connectionState.observeForever {
            show("connection: ${it.javaClass.simpleName}")
            // Media is turned on only at Connected. RoomClient sets Connected after it has created
            // the send transport, and a later Connected after a rejoin runs the toggles again.
            if (it == ConnectionState.Connected) {
                ECSession.localUser.toggleCam(true)
                ECSession.localUser.toggleMic(true)
            }
        }
        state.localUserState.observeForever {
            show("local user: ${it.displayName} (${it.id}), role ${it.role}, mic muted ${it.isAudioMuted}")
        }
        state.remoteUsers.observeForever { users ->
            show("remote users: ${users.users.map { "${it.displayName} (${it.id})" }}")
        }
        state.producers.observeForever { producers ->
            show("producers: ${TrackSource.values().mapNotNull { producers.filter(it) }
                .map { "${it.source} ${it.producer.id} paused ${it.producer.paused}" }}")
        }
        state.consumers.observeForever { consumers ->
            show("consumers: ${consumers.consumers.map { "${it.mediaTrackKind} of ${it.userId}" }}")
        }
        state.waitingState.observeForever { show("waiting state: $it") }
        state.notify.observeForever { show("notice: ${it.text}") }
        // RoomClient.join reads ECSession.roomParams and throws when it is null, so the params are
        // set before connect.
        ECSession.setConnectionParams(LocalUserInfo(name), RoomParams(host, room, port))
        ECSession.connect()
    }
}
