package world.edgecenter.edgeconf.videocalls.network

/**
 * Статус текущего session id в waiting room.
 */
enum class WaitingState {
    /**
     * Пользователь приглашен модератором.
     */
    ACCEPTED,
    /**
     * Пользователь в очереди на ожидание.
     */
    IN_WAITING,
    /**
     * По умолчанию, никакой статус.
     */
    NOTHING,
    /**
     * Модератор отклонил запрос на подключение.
     */
    REJECTED
}
