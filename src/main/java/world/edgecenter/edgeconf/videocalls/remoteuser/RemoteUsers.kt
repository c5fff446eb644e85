package world.edgecenter.edgeconf.videocalls.remoteuser

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Remote users by id, built from the server's peer JSON (id, displayName).
 */
class RemoteUsers {
    private val map = ConcurrentHashMap<String, RemoteUser>()

    val users: Collection<RemoteUser>
        get() = map.values

    fun getUser(id: String): RemoteUser? = map[id]

    internal fun add(id: String, peer: JSONObject) {
        map[id] = RemoteUser(id, peer.optString("displayName"))
    }

    internal fun remove(id: String) = map.remove(id)

    internal fun clear() = map.clear()
}
