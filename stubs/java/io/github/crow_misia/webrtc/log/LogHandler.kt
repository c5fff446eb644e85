// Stand-in for crow-misia's webrtc helpers' LogHandler: receives the native library's log lines.
package io.github.crow_misia.webrtc.log

interface LogHandler {
    fun log(level: Int, tag: String?, throwable: Throwable?, message: String?, vararg args: Any)
}
