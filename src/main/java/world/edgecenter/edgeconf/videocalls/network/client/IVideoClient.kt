package world.edgecenter.edgeconf.videocalls.network.client

import world.edgecenter.edgeconf.videocalls.Async

/**
 * Управление видео потоком
 */
interface IVideoClient {

    /**
     * Поставить на паузу, но продолжит работать. State: Paused_by
     */
    @Async
    fun pauseCam()

    /**
     * Продолжить работу камеры после паузы
     */
    @Async
    fun resumeCam()

    /**
     * Включить акутальную камеру
     */
    @Async
    fun enableCam()

    /**
     * Остановить камеру на постоянной основе или на основе паузы
     */
    @Async
    fun disableCam()

    /**
     * Переключить камеру c фронтальной на заднюю и обратно
     */
    @Async
    fun flipCam()

    /**
     * Перейти к обычному режиму
     */
    @Async
    fun disableAudioOnly()

    /**
     * Перейти на трансляцию только аудио
     */
    @Async
    fun enableAudioOnly()
}
