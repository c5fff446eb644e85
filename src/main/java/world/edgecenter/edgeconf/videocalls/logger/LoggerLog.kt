/*
 * Forwards every log line to android.util.Log at its priority; lines without a tag use ECSession.
 */
package world.edgecenter.edgeconf.videocalls.logger

import android.util.Log

/**
 * Writes every line to android.util.Log.
 */
class LoggerLog : Logger {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: "ECSession", message)
    }
}
