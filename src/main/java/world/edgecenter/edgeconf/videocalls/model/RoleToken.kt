/*
 * Role tokens carried as string values; DEFAULT is the only entry.
 */
package world.edgecenter.edgeconf.videocalls.model

enum class RoleToken(val value: String) {
  DEFAULT("")
}
