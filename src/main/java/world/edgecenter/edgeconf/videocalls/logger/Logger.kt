/*
 * Defines a log sink that LLogConfig plants into Timber.
 */
package world.edgecenter.edgeconf.videocalls.logger

interface Logger {

    fun log(priority: Int, tag: String? = null, message: String, t: Throwable? = null)

    /**
     * By default it accepts every priority and tag.
     */
    fun isLoggable(priority: Int, tag: String? = null): Boolean = true
}
