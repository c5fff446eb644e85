// Stand-in for libmediasoup-android's MediasoupClient: one-time setup that keeps the WebRTC log
// handler and the lowest severity it gets; the stand-in's ICE/DTLS events are logged through it.
package io.github.crow_misia.mediasoup

import android.content.Context
import android.util.Log
import io.github.crow_misia.webrtc.log.LogHandler
import org.webrtc.Logging

object MediasoupClient {
    @Volatile
    private var logHandler: LogHandler? = null

    @Volatile
    private var loggableSeverity = Logging.Severity.LS_NONE

    fun initialize(
        context: Context,
        logHandler: LogHandler?,
        enableInternalTracer: Boolean,
        fieldTrials: String?,
        loggableSeverity: Logging.Severity,
    ) {
        this.logHandler = logHandler
        this.loggableSeverity = loggableSeverity
    }

    internal fun log(severity: Logging.Severity, tag: String, message: String) {
        if (loggableSeverity == Logging.Severity.LS_NONE || severity < loggableSeverity) return
        val priority = when (severity) {
            Logging.Severity.LS_VERBOSE -> Log.VERBOSE
            Logging.Severity.LS_INFO -> Log.INFO
            Logging.Severity.LS_WARNING -> Log.WARN
            else -> Log.ERROR
        }
        logHandler?.log(priority, tag, null, message)
    }
}
