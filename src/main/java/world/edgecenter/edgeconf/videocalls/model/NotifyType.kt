/*
 * Three notification kinds: access errors, call errors and plain information.
 */
package world.edgecenter.edgeconf.videocalls.model

enum class NotifyType {
  ACCESS_ERROR,
  CALL_ERROR,
  INFO
}
