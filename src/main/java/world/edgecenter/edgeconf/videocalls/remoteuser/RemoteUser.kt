package world.edgecenter.edgeconf.videocalls.remoteuser

import java.util.concurrent.CopyOnWriteArrayList
import world.edgecenter.edgeconf.videocalls.model.BaseUserInfo

class RemoteUser(override val id: String, displayName: String) : BaseUserInfo(id, displayName) {
    override var displayName: String = displayName
        internal set

    /**
     * Ids of this user's consumers in [world.edgecenter.edgeconf.videocalls.model.Consumers].
     */
    val consumerIDs: MutableList<String> = CopyOnWriteArrayList()
}
