package world.edgecenter.edgeconf.videocalls.network.client

import org.webrtc.VideoFrame

/**
 * Прослушиватель кадра локального видео.
 */
interface VideoFrameListener {

    /**
     * Событие происходит при получении пользователем видеокадра.
     *
     * @param frame VideoFrame
     * @param sink кадр видео, который будет передан обратно в mediasoup.
     * Если приемник не будет вызван, mediasoup получит оригинальный кадр.
     */
    fun onFrameCaptured(frame: VideoFrame, sink: (VideoFrame) -> Unit)
}
