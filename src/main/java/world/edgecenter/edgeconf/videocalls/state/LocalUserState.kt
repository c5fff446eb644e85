/*
 * Holds the local participant's state: BaseUserInfo identity overrides, role and token, capability
 * flags, and in-progress flags for camera, screen share, audio-only and ICE restart. Setters are
 * internal, so other modules can read these fields but cannot change them.
 */
package world.edgecenter.edgeconf.videocalls.state

import world.edgecenter.edgeconf.videocalls.model.BaseUserInfo
import world.edgecenter.edgeconf.videocalls.model.DeviceInfo
import world.edgecenter.edgeconf.videocalls.model.RoleToken
import world.edgecenter.edgeconf.videocalls.model.UserRole

class LocalUserState : BaseUserInfo() {
    var isCamInProgress: Boolean = false
        internal set

    var isShareInProgress: Boolean = false
        internal set

    var isAudioOnly: Boolean = false
        internal set

    var isAudioOnlyInProgress: Boolean = false
        internal set

    var isAudioMuted: Boolean = false
        internal set

    var isRestartIceInProgress: Boolean = false
        internal set

    var isCanSendCam: Boolean = false
        internal set

    var isCanFlipCam: Boolean = false
        internal set

    var isCanSendMic: Boolean = false
        internal set

    var role: UserRole = UserRole.DEFAULT
        internal set

    var isParticipant: Boolean = false
        internal set

    /**
     * The default is built per instance at construction by DeviceInfo.androidDevice().
     */
    override var device: DeviceInfo = DeviceInfo.androidDevice()
        internal set

    override var displayName: String = ""
        internal set

    override var id: String = ""
        internal set

    /**
     * Fully internal, unlike the other fields, so code outside the module cannot even read it.
     */
    internal var token: String = RoleToken.DEFAULT.value

    // Resets the role and in-progress flags; identity and capabilities are kept.
    fun clear() {
        // token and isParticipant are also left untouched here.
        role = UserRole.DEFAULT
        isCamInProgress = false
        isShareInProgress = false
        isAudioOnly = false
        isAudioOnlyInProgress = false
        isAudioMuted = false
        isRestartIceInProgress = false
    }
}
