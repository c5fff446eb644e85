package world.edgecenter.edgeconf.videocalls.network.socket

/**
 * Слушатель событий, связанных с соединением WebSocket.
 */
interface SocketEventsListener {

    /**
     * Событие происходит при инициализации соединения WebSocket открытым обработчиком.
     */
    fun onOpen()

    /**
     * Событие происходит, когда при установлении соединения возникла ошибка. Он может содержать исключение.
     */
    fun onError(exception: Exception)

    /**
     * Событие произошло при завершении соединения. Соединение WebSocket было отключено закрывающим обработчиком.
     */
    fun onClose()

    /**
     * Событие происходит, когда мы получаем данные сообщения от сервера.
     */
    fun onMessage(args: Array<Any>)

    /**
     * Событие происходит при повторном подключении к серверу.
     */
    fun onReconnectionAttempt(attemptNumber: Int)

    /**
     * Событие происходит после неудачной попытки повторного подключения.
     */
    fun onReconnectionFailure()

    /**
     * Событие происходит при успешном повторном подключении к серверу.
     */
    fun onReconnectionSuccessful()

    /**
     * Событие происходит, когда все попытки повторного подключения не удались.
     */
    fun onReconnectionFailed()
}
