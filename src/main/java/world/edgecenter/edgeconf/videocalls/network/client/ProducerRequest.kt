/*
 * Wraps one blocking socket request that names a producer by its id. If the request throws, the
 * exception goes no further: it is logged under the method name and shown to the user as a
 * call-error notice in the room state.
 */
package world.edgecenter.edgeconf.videocalls.network.client

import io.github.crow_misia.mediasoup.Producer
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.network.socket.SocketIO
import world.edgecenter.edgeconf.videocalls.utils.JsonUtils

/**
 * Sends a producer request (pauseProducer, resumeProducer, closeProducer); a failure becomes the
 * [errorText] notice.
 */
internal fun SocketIO.producerRequest(method: String, producer: Producer, errorText: String) {
    try {
        syncRequest(method) { data -> JsonUtils.jsonPut(data, "producerId", producer.id) }
    } catch (e: Exception) {
        LLog.e("MediaClient", e) { "$method failed" }
        // The caller gets no return value or exception, so this notice is the only sign that the
        // request failed.
        ECSession._roomState.addNotify(NotifyType.CALL_ERROR, errorText)
    }
}
