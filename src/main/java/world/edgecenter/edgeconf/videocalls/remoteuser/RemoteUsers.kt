package world.edgecenter.edgeconf.videocalls.remoteuser

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import world.edgecenter.edgeconf.videocalls.model.DeviceInfo

/**
 * Remote users by id, built from the server's peer JSON (id, displayName, device: flag, name,
 * version). A peer without a device keeps the default one.
 */
class RemoteUsers {
    private val map = ConcurrentHashMap<String, RemoteUser>()

    val users: Collection<RemoteUser>
        get() = map.values

    fun getUser(id: String): RemoteUser? = map[id]

    internal fun add(id: String, peer: JSONObject) {
        val device = peer.optJSONObject("device")?.let {
            DeviceInfo(it.optString("flag"), it.optString("name"), it.optString("version"))
        }
        map[id] = RemoteUser(id, peer.optString("displayName"), device ?: DeviceInfo.androidDevice())
    }

    internal fun remove(id: String) = map.remove(id)

    internal fun clear() = map.clear()
}
