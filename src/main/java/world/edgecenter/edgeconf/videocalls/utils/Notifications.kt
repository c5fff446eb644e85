/*
 * Holds the fixed user-facing texts of a video call client as compile-time string constants: an
 * outer object of in-call event messages and a nested Errors object of connection, socket, device
 * and server error messages. Nothing here keeps state or runs logic. Each const val is inlined
 * where it is read, so code that reads a text must be rebuilt to pick up a change. Some texts have
 * placeholders that must be filled before display: %d and %s follow java.lang.String.format rules,
 * while {error} is plain text that format leaves as it is.
 */
package world.edgecenter.edgeconf.videocalls.utils

/**
 * As a Kotlin object this is a single instance, so the texts are read as Notifications.name and
 * the nested ones as Notifications.Errors.name, with no construction.
 */
object Notifications {
    /** In-call events */
    const val displayNameChanged = "Display name changed"
    const val keyFrameRequested = "Keyframe requested for video consumer"
    const val microphoneHasDisabled = "microphone has disabled"
    const val microphoneHasEnabled = "microphone has enabled"
    const val microphoneHasMuted = "microphone has muted"
    const val microphoneHasUnMuted = "microphone has unmuted"

    const val cameraHasChanged = "camera has changed"
    const val cameraHasDisabled = "camera has disabled"
    const val cameraHasEnabled = "camera has enabled"
    const val cameraHasMuted = "camera has muted"

    const val youAreInRoom = "You are in the room!"
    /**
     * This is the only Russian text among the in-call events. It tells the user they cannot be
     * heard and should turn on the microphone.
     */
    const val speakWithOffMicro = "Вас не слышно, включите микрофон"

    /** Errors */
    object Errors {
        // Connection
        const val error403 = "Доступ к комнате видеозвонка запрещен (status code %d)"
        const val error404 = "Клиент не найден (status code %d)"
        /**
         * Unlike its neighbours this text has no placeholder, so formatting it with a status code
         * returns it unchanged, because format ignores extra arguments.
         */
        const val error406 = "Услуга видеозвонков отключена для клиента"
        /**
         * These two cover whole status ranges and show the actual code through the same integer %d
         * placeholder.
         */
        const val error4xx = "Ошибка доступа (status code %d)"
        const val error5xx = "Ошибка на стороне сервера (status code %d)"
        const val errorConfigReqFailed = "Не удалось запросить конфиг клиента"
        const val errorGeneric = "Что-то пошло не так"
        const val errorServerConnect = "Не удалось установить соединение с сервером"
        const val nonExistingToken = "Нет токена в данных"
        const val accessDenied = "Доступ запрещён, обратитесь к вашему администратору"
        const val wrongAccessToken = "Невалидный токен"
        const val wrongRoomId = "Неверный id комнаты"
        /**
         * This text is identical to webinarWithSameRoomIdExist, but the two are separate
         * constants, so editing one does not change the other.
         */
        const val callWithSameRoomIdExist =
            "Извините, вы пытаетесь открыть комнату, атрибут и идентификатор комнаты которой уже используются другим типом комнаты. " +
                    "Идентификаторы комнат для /call/ и /webinar/ должны отличаться."
        const val webinarWithSameRoomIdExist =
            "Извините, вы пытаетесь открыть комнату, атрибут и идентификатор комнаты которой уже используются другим типом комнаты. " +
                    "Идентификаторы комнат для /call/ и /webinar/ должны отличаться."
        const val mismatchRoomId =
            "Указано неверное значение идентификатора комнаты. " +
                    "Свяжитесь с администратором для получения корректной ссылки"
        const val peerAlreadyEntered = "Кто-то зашел в комнату с вашим id"
        const val accessRoomReject =
            "Доступ к комнате ограничен организатором. Обратитесь к вашему организатору."
        /**
         * The %s placeholder takes the start value through its toString, and the \n puts that
         * value on its own line after the notice that the event has not started.
         */
        const val eventNotStartedYet = "Мероприятие ещё не началось.\nСтарт %s"
        // Web socket
        const val connectionError = "Ошибка соединения с сервером."
        /**
         * The + joins only literals, so the result is still a constant expression, which Kotlin
         * requires for a const val; a non-constant operand here would not compile.
         */
        const val webSocketConnectionFailed = "Ошибка соединения с сервером.\n" +
                "Проверьте ваше интернет-соединение!\n" +
                "Убедитесь, что вы не используете VPN."
        const val webSocketReconnection = "Соединение с сервером потеряно.\n" +
                "Пытемся восстановить соединение.\n" +
                "Проверьте ваше интернет-соединение."
        const val webSocketDisconnected = "Соединение с сервером потеряно.\n" +
                "Проверьте ваше интернет-соединение и переприсоединитесь к звонку."
        // Errors
        const val creatingConsumer = "Не удается получить видео/аудио одного из собеседников.\n" +
                "Переприсоединитесь к звонку.\n" +
                "Убедитесь, что вы не используете VPN."
        const val enablingMic = "Невозможно подключить выбранный микрофон.\n" +
                "Убедитесь, что предоставлено разрешение на использование микрофона.\n" +
                "Переприсоединитесь к звонку."
        const val closingServerSideMicProducer = "Ошибка использования микрофона со стороны сервера.\n" +
                "Переприсоединитесь к звонку.\n" +
                "Убедитесь, что вы не используете VPN."
        const val pausingServerSideMicProducer = "Ошибка использования микрофона на стороне сервера.\n" +
                "Переприсоединитесь к звонку.\n" +
                "Убедитесь, что вы не используете VPN."
        const val resumingServerSideMicProducer = "Ошибка использования микрофона на стороне сервера.\n" +
                "Переприсоединитесь к звонку.\n" +
                "Убедитесь, что вы не используете VPN."
        const val enablingCam = "Невозможно подключить выбранную камеру.\n" +
                "Проверьте ее работоспособность и убедитесь, что предоставлено разрешение на использование камеры.\n" +
                "Переприсоединитесь к звонку."
        const val closingServerSideCamProducer = "Ошибка использования камеры со стороны сервера.\n" +
                "Переприсоединитесь к звонку.\n" +
                "Убедитесь, что вы не используете VPN."
        const val pausingServerSideCamProducer = "Ошибка использования камеры со стороны сервера.\n" +
                "Переприсоединитесь к звонку.\n" +
                "Убедитесь, что вы не используете VPN."
        const val resumingServerSideCamProducer = "Ошибка использования камеры со стороны сервера.\n" +
                "Переприсоединитесь к звонку.\n" +
                "Убедитесь, что вы не используете VPN."
        const val changingCam = "Ошибка переключения камеры.\n" +
                "Переприсоединитесь к звонку и выберите нужную камеру."
        const val nameChanging = "Невозможно изменить имя.\n" +
                "Переприсоединитесь к звонку и повторите попытку."
        const val joining = "Невозможно подключиться к звонку.\n" +
                "Проверьте ссылку, попробуйте переприсоединиться к звонку."
        /**
         * {error} is not a format specifier, so String.format returns it as written. It has to be
         * replaced by text substitution, for example replace("{error}", code), to show a real
         * code.
         */
        const val changingCamResolution = "Невозможно изменить качество изображения.\n" +
                "Проверьте работоспособность камеры и её настройки.\n" +
                "Перезагрузите страницу.\n" +
                "! Убедитесь, что в настройках камеры выбрано необходимое устройство.\n" +
                "Код ошибки {error}."
        const val shareDisconnected = "Демонстрация экрана завершена."
        // Hints
        const val sharing = "Ошибка демонстрации экрана.\n" +
                "Перезагрузите страницу.\n" +
                "Повторите попытку в текущем или другом браузере."
        const val closingServerSideShareProducer = "Ошибка демонстрации экрана.\n" +
                "Перезагрузите страницу.\n" +
                "Повторите попытку в текущем или другом браузере."
        /**
         * settingConsumer and settingProducer share the same text and the same {error}
         * placeholder, which needs the same substitution as changingCamResolution.
         */
        const val settingConsumer = "Ошибка подключения к серверу.\n" +
                "Перезагрузите страницу и повторите попытку.\n" +
                "Код ошибки {error}."
        const val settingProducer = "Ошибка подключения к серверу.\n" +
                "Перезагрузите страницу и повторите попытку.\n" +
                "Код ошибки {error}."
        const val micDisconnected =
            "Используемый микрофон стал недоступен.\n" +
                    "Проверьте его настройки или подключите заново.\n" +
                    "Перезагрузите страницу.\n" +
                    "! Убедитесь, что в настройках микрофона выбрано необходимое устройство звука."
        const val camDisconnected =
            "Используемая камера недоступна.\n" +
                    "Проверьте ее настройки или подключите заново.\n" +
                    "Перезагрузите страницу.\n" +
                    "! Убедитесь, что в настройках камеры выбрано необходимое устройство."
        /**
         * These three English texts end at a colon with no trailing space, so any detail appended
         * to them follows the colon directly.
         */
        const val errorPausingConsumer = "Error pausing Consumer:"
        const val errorResumingConsumer = "Error resuming Consumer:"
        const val ICERestartFailed = "ICE restart failed:"
    }
}
