package world.edgecenter.edgeconf.videocalls

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.edgecenter.edgeconf.videocalls.localuser.LocalUserInfo
import world.edgecenter.edgeconf.videocalls.network.ConnectionState
import world.edgecenter.edgeconf.videocalls.room.RoomParams

/** Host the tests open rooms on; the stand-in server answers for its config and socket hosts. */
const val HOST = "meet.tenant-one.example"
const val SOCKET_HOST = "meet-backend.tenant-one.example"
const val PORT = 443

/** Runs stubs/server/setup.sh [command]: "start" starts the stand-in call server once, "stop" stops it. */
fun serverSetup(command: String) {
    val setup = File("stubs/server/setup.sh").absolutePath
    check(ProcessBuilder("bash", setup, command).inheritIO().start().waitFor() == 0) { "setup.sh $command failed" }
}

fun startServer() = serverSetup("start")

/** Runs the main looper until [condition] holds, as an app's main thread would. */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** ECSession.init and its room state, as an app's onCreate does. */
fun initSession(): Application {
    val app = RuntimeEnvironment.getApplication()
    ECSession.init(app)
    awaitMain { runCatching { ECSession.roomState }.isSuccess }
    return app
}

/** Joins [roomId] as [name] through the SDK and waits until connected. */
fun joinRoom(roomId: String, name: String): LocalUserInfo {
    val info = LocalUserInfo(name)
    ECSession.setConnectionParams(info, RoomParams(HOST, roomId, PORT))
    ECSession.connect()
    awaitMain { ECSession.roomState.connectionState.value == ConnectionState.Connected }
    return info
}

/** Leaves the room, if one is open, and waits until the state is Closed. */
fun leaveRoom() {
    val open = !ECSession.isClosed()
    ECSession.close()
    if (open) awaitMain { ECSession.roomState.connectionState.value == ConnectionState.Closed }
}

/** A plain socket.io peer on the other side of the stand-in server. */
class Peer(roomId: String, val id: String, private val displayName: String = id) {
    val messages = LinkedBlockingQueue<JSONObject>()
    val seen = CopyOnWriteArrayList<JSONObject>()
    private val socket: Socket = IO.socket(
        "https://$SOCKET_HOST:$PORT/?roomId=$roomId&peerId=$id&token=",
        IO.Options.builder().setReconnection(false).build()
    ).apply {
        on("message") { args -> (args[0] as JSONObject).let { messages.add(it); seen.add(it) } }
        connect()
    }

    fun request(type: String, data: JSONObject = JSONObject()): JSONObject {
        val answer = LinkedBlockingQueue<JSONObject>()
        socket.emit("message", JSONObject().put("type", type).put("data", data), Ack { answer.add(it[0] as JSONObject) })
        return answer.poll(10, TimeUnit.SECONDS) ?: error("no answer to $type")
    }

    fun join(): JSONObject = request("join", JSONObject().put("displayName", displayName)
        .put("device", JSONObject().put("flag", "firefox").put("name", "Firefox").put("version", "120")))

    private val transportId by lazy { request("createWebRtcTransport").getString("id") }

    /** Produces a track of [kind] from [source] (cam, mic, share); gives the producer id. */
    fun produce(kind: String, source: String, rtpParameters: JSONObject = JSONObject()): String {
        val data = JSONObject().put("transportId", transportId).put("kind", kind)
            .put("rtpParameters", rtpParameters).put("appData", JSONObject().put("source", source))
        return request("produce", data).getString("id")
    }

    /** The next message of [type], skipping others. */
    fun await(type: String): JSONObject {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            val message = messages.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (message.optString("type") == type) return message.optJSONObject("data") ?: JSONObject()
        }
        error("no $type message")
    }

    fun close() {
        socket.disconnect()
    }
}

/** The values [live] takes from now on (LiveData hands a new observer the last one; it is dropped). */
fun <T> collect(live: LiveData<T>): MutableList<T> {
    val values = CopyOnWriteArrayList<T>()
    live.observeForever { values += it }
    values.clear()
    return values
}

/** The texts of the notices from now on. */
fun collectNotices(): MutableList<String> {
    val notices = CopyOnWriteArrayList<String>()
    ECSession.roomState.notify.observeForever { notices += it.text }
    notices.clear()
    return notices
}

/** Starts the server and the SDK before each test; closes the test's peers and leaves the room after. */
abstract class RoomTest {
    private val peers = mutableListOf<Peer>()
    protected val state get() = ECSession._roomState

    @Before
    fun startSession() {
        startServer()
        initSession()
    }

    @After
    fun endSession() {
        peers.forEach { it.close() }
        leaveRoom()
    }

    /** A peer in [roomId], joined when [join] says so. */
    protected fun peer(roomId: String, id: String, join: Boolean = true) =
        Peer(roomId, id).also { peers += it; if (join) it.join() }
}
