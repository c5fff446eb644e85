/*
 * Gives the app one entry point for logging at each Android priority, from verbose up to assert,
 * with overloads that take a message lambda, a throwable or both, and optionally a tag. Every call
 * first asks LLogConfig whether any registered Logger accepts the priority and tag. Only if one
 * does is the message built and passed to Timber, whose planted trees hand it on to each Logger.
 * With no loggers registered, nothing is logged and no message lambda runs.
 */
package world.edgecenter.edgeconf.videocalls.logger

import android.util.Log
import timber.log.Timber

@Suppress("UNUSED")
object LLog {

    @JvmStatic
    inline fun v(lazyMessage: () -> String) {
        if (isLoggable(Log.VERBOSE)) Timber.v(lazyMessage())
    }

    @JvmStatic
    inline fun v(tag: String, lazyMessage: () -> String) {
        // The tag goes into the check so a Logger can filter by tag; the untagged overloads pass
        // null instead.
        if (isLoggable(Log.VERBOSE, tag)) {
            // Timber.tag holds the tag only for the next log call on this thread, so it is set
            // inside the check, just before logging; set before the check, a skipped call would
            // leave the tag behind for an unrelated message.
            Timber.tag(tag)
            Timber.v(lazyMessage())
        }
    }

    @JvmStatic
    fun v(t: Throwable) {
        if (isLoggable(Log.VERBOSE)) Timber.v(t)
    }

    @JvmStatic
    fun v(tag: String, t: Throwable) {
        if (isLoggable(Log.VERBOSE, tag)) {
            Timber.tag(tag)
            Timber.v(t)
        }
    }

    @JvmStatic
    inline fun v(t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.VERBOSE)) Timber.v(t, lazyMessage())
    }

    @JvmStatic
    inline fun v(tag: String, t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.VERBOSE, tag)) {
            Timber.tag(tag)
            Timber.v(t, lazyMessage())
        }
    }

    @JvmStatic
    fun d(message: String) {
        if (isLoggable(Log.DEBUG)) Timber.d(message)
    }

    @JvmStatic
    inline fun d(lazyMessage: () -> String) {
        if (isLoggable(Log.DEBUG)) Timber.d(lazyMessage())
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        if (isLoggable(Log.DEBUG, tag)) {
            Timber.tag(tag)
            Timber.d(message)
        }
    }

    @JvmStatic
    inline fun d(tag: String, lazyMessage: () -> String) {
        if (isLoggable(Log.DEBUG, tag)) {
            Timber.tag(tag)
            Timber.d(lazyMessage())
        }
    }

    @JvmStatic
    fun d(t: Throwable) {
        if (isLoggable(Log.DEBUG)) Timber.d(t)
    }

    @JvmStatic
    fun d(tag: String, t: Throwable) {
        if (isLoggable(Log.DEBUG, tag)) {
            Timber.tag(tag)
            Timber.d(t)
        }
    }

    @JvmStatic
    inline fun d(t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.DEBUG)) Timber.d(t, lazyMessage())
    }

    @JvmStatic
    inline fun d(tag: String, t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.DEBUG, tag)) {
            Timber.tag(tag)
            Timber.d(t, lazyMessage())
        }
    }

    @JvmStatic
    inline fun i(lazyMessage: () -> String) {
        if (isLoggable(Log.INFO)) Timber.i(lazyMessage())
    }

    @JvmStatic
    inline fun i(tag: String, lazyMessage: () -> String) {
        if (isLoggable(Log.INFO, tag)) {
            Timber.tag(tag)
            Timber.i(lazyMessage())
        }
    }

    @JvmStatic
    fun i(t: Throwable) {
        if (isLoggable(Log.INFO)) Timber.i(t)
    }

    @JvmStatic
    fun i(tag: String, t: Throwable) {
        if (isLoggable(Log.INFO, tag)) {
            Timber.tag(tag)
            Timber.i(t)
        }
    }

    @JvmStatic
    inline fun i(t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.INFO)) Timber.i(t, lazyMessage())
    }

    @JvmStatic
    inline fun i(tag: String, t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.INFO, tag)) {
            Timber.tag(tag)
            Timber.i(t, lazyMessage())
        }
    }

    @JvmStatic
    fun w(lazyMessage: () -> String) {
        if (isLoggable(Log.WARN)) Timber.w(lazyMessage())
    }

    @JvmStatic
    fun w(tag: String, lazyMessage: () -> String) {
        if (isLoggable(Log.WARN, tag)) {
            Timber.tag(tag)
            Timber.w(lazyMessage())
        }
    }

    @JvmStatic
    fun w(t: Throwable) {
        if (isLoggable(Log.WARN)) Timber.w(t)
    }

    @JvmStatic
    fun w(tag: String, t: Throwable) {
        if (isLoggable(Log.WARN, tag)) {
            Timber.tag(tag)
            Timber.w(t)
        }
    }

    @JvmStatic
    fun w(t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.WARN)) Timber.w(t, lazyMessage())
    }

    @JvmStatic
    fun w(tag: String, t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.WARN, tag)) {
            Timber.tag(tag)
            Timber.w(t, lazyMessage())
        }
    }

    @JvmStatic
    inline fun e(lazyMessage: () -> String) {
        if (isLoggable(Log.ERROR)) Timber.e(lazyMessage())
    }

    @JvmStatic
    inline fun e(tag: String, lazyMessage: () -> String) {
        if (isLoggable(Log.ERROR, tag)) {
            Timber.tag(tag)
            Timber.e(lazyMessage())
        }
    }

    @JvmStatic
    fun e(t: Throwable) {
        if (isLoggable(Log.ERROR)) Timber.e(t)
    }

    @JvmStatic
    fun e(tag: String, t: Throwable) {
        if (isLoggable(Log.ERROR, tag)) {
            Timber.tag(tag)
            Timber.e(t)
        }
    }

    @JvmStatic
    inline fun e(t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.ERROR)) Timber.e(t, lazyMessage())
    }

    @JvmStatic
    inline fun e(tag: String, t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.ERROR, tag)) {
            Timber.tag(tag)
            Timber.e(t, lazyMessage())
        }
    }

    /**
     * The a overloads log at Log.ASSERT through Timber.wtf.
     */
    @JvmStatic
    inline fun a(lazyMessage: () -> String) {
        if (isLoggable(Log.ASSERT)) Timber.wtf(lazyMessage())
    }

    @JvmStatic
    inline fun a(tag: String, lazyMessage: () -> String) {
        if (isLoggable(Log.ASSERT, tag)) {
            Timber.tag(tag)
            Timber.wtf(lazyMessage())
        }
    }

    @JvmStatic
    fun a(t: Throwable) {
        if (isLoggable(Log.ASSERT)) Timber.wtf(t)
    }

    /**
     * Logs a throwable under a tag at ASSERT through Timber.wtf, the same way as the other tagged
     * a overloads.
     */
    @JvmStatic
    fun wtf(tag: String, t: Throwable) {
        if (isLoggable(Log.ASSERT, tag)) {
            Timber.tag(tag)
            Timber.wtf(t)
        }
    }

    @JvmStatic
    inline fun a(t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.ASSERT)) Timber.wtf(t, lazyMessage())
    }

    @JvmStatic
    inline fun a(tag: String, t: Throwable, lazyMessage: () -> String) {
        if (isLoggable(Log.ASSERT, tag)) {
            Timber.tag(tag)
            Timber.wtf(t, lazyMessage())
        }
    }

    /**
     * Must stay public because the public inline functions above call it, and they may only reach
     * public API. Passing here only means at least one logger wants the message; Timber still asks
     * each tree, so a Logger that rejects it is skipped.
     */
    fun isLoggable(priority: Int, tag: String? = null): Boolean = LLogConfig.isLoggable(priority, tag)
}
