/*
 * Maps a role string to UserRole: only "moderator" gives MODERATOR; anything else, null included,
 * gives DEFAULT.
 */
package world.edgecenter.edgeconf.videocalls.model

enum class UserRole(val value: String) {
  DEFAULT("participant"),
  MODERATOR("moderator");

  companion object {
    fun from(value: String?) = if (value == MODERATOR.value) MODERATOR else DEFAULT
  }
}
