/*
 * Tells local from remote origin, each carrying its own string value.
 */
package world.edgecenter.edgeconf.videocalls.model

enum class Originator(val value: String) {
  LOCAL("localuser"),
  REMOTE("remote")
}
