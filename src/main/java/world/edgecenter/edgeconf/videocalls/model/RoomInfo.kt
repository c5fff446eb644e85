/*
 * Holds one connection state, Uninitialized until code inside the module sets it.
 */
package world.edgecenter.edgeconf.videocalls.model

import world.edgecenter.edgeconf.videocalls.network.ConnectionState

class RoomInfo {
  var connectionState: ConnectionState = ConnectionState.Uninitialized
    internal set
}
