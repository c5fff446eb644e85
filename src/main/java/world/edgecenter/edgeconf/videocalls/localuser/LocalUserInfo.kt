package world.edgecenter.edgeconf.videocalls.localuser

import world.edgecenter.edgeconf.videocalls.model.BaseUserInfo
import world.edgecenter.edgeconf.videocalls.model.DEFAULT_LENGTH_RANDOM_STRING
import world.edgecenter.edgeconf.videocalls.model.RoleToken
import world.edgecenter.edgeconf.videocalls.utils.Utils

/**
 * Local user data
 *
 * @property displayName user display name
 * @property id user ID
 * @property token role token
 */
class LocalUserInfo(
    override val displayName: String,
    internal val token: String = RoleToken.DEFAULT.value,
    val isParticipant: Boolean = false,
    override val id: String = Utils.getRandomString(sizeOfRandomString = DEFAULT_LENGTH_RANDOM_STRING)
) : BaseUserInfo(displayName, id)
