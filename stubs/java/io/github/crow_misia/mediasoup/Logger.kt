// Stand-in for libmediasoup-android's Logger: the mediasoup log level, and the default handler that
// writes the stand-in's messages at or above that level to android.util.Log.
package io.github.crow_misia.mediasoup

import android.util.Log

object Logger {
    enum class LogLevel { LOG_NONE, LOG_ERROR, LOG_WARN, LOG_DEBUG, LOG_TRACE }

    @Volatile
    private var level = LogLevel.LOG_NONE

    @Volatile
    private var toLogcat = false

    fun setLogLevel(level: LogLevel) {
        this.level = level
    }

    fun setDefaultHandler() {
        toLogcat = true
    }

    internal fun log(level: LogLevel, tag: String, message: String) {
        if (!toLogcat || level == LogLevel.LOG_NONE || level > this.level) return
        val priority = when (level) {
            LogLevel.LOG_ERROR -> Log.ERROR
            LogLevel.LOG_WARN -> Log.WARN
            LogLevel.LOG_DEBUG -> Log.DEBUG
            else -> Log.VERBOSE
        }
        Log.println(priority, tag, message)
    }
}
