package world.edgecenter.edgeconf.videocalls

/**
 * Adjusts video quality either for all users at once or for one user ID.
 */
internal interface IVideoQualityManager {

    /**
     * Reset all video qualities
     */
    fun resetVideoQualities()

    /**
     * Set max possible video quality for user
     *
     * @param userId user which quality will be maximized
     */
    fun setMaxVideoQualityForUser(userId: String)
}
