/*
 * Creates one EglBase when first used and exposes its context to callers.
 */
package world.edgecenter.edgeconf.videocalls.utils

import org.webrtc.EglBase

object PeerConnectionUtils {

    private val eglBase: EglBase = EglBase.create()

    val eglContext: EglBase.Context
        get() = eglBase.eglBaseContext
}
