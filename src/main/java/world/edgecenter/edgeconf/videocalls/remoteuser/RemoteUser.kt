/*
 * Holds one remote participant: the base id, name and device, a display name that only this module
 * may reassign, and the ids of this user's consumers, readable while other threads add or remove
 * them.
 */
package world.edgecenter.edgeconf.videocalls.remoteuser

import java.util.concurrent.CopyOnWriteArrayList
import world.edgecenter.edgeconf.videocalls.model.BaseUserInfo
import world.edgecenter.edgeconf.videocalls.model.DeviceInfo

class RemoteUser(override val id: String, displayName: String, device: DeviceInfo) :
    BaseUserInfo(id, displayName, device) {
    override var displayName: String = displayName
        internal set

    /**
     * Ids of this user's consumers in [world.edgecenter.edgeconf.videocalls.model.Consumers].
     */
    val consumerIDs: MutableList<String> = CopyOnWriteArrayList()
}
