package world.edgecenter.edgeconf.videocalls.network.client

import world.edgecenter.edgeconf.videocalls.Async

/**
 * Управление аудио потоком
 */
interface IAudioClient {

    /**
     * Включить микрофон
     */
    @Async
    fun enableMic()

    /**
     * Выключить микрофон
     */
    @Async
    fun disableMic()

    /**
     * Заглушить микрофон
     */
    @Async
    fun muteMic()

    /**
     * Включить микорфон после заглушения
     */
    @Async
    fun unmuteMic()
}
