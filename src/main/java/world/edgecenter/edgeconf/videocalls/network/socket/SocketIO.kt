package world.edgecenter.edgeconf.videocalls.network.socket

import android.util.Log
import androidx.annotation.WorkerThread
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.socket.client.AckWithTimeout
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.client.SocketIOException
import io.socket.emitter.Emitter
import okhttp3.OkHttpClient
import org.json.JSONObject
import timber.log.Timber
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.network.NetworkUtils

/**
 * Класс для работы с сокетами.
 *
 * Позволяет подключаться, отключаться, посылать запросы, и принимать события.
 */
class SocketIO(private val eventsListener: SocketEventsListener) {

    private var socket: Socket? = null
    @Volatile
    private var isReconnection = false

    private val onOpen = Emitter.Listener {
        if (LLog.isLoggable(Log.DEBUG, TAG)) {
            Timber.tag(TAG)
            Timber.d("onOpen")
        }
        eventsListener.onOpen()
    }
    private val onError = Emitter.Listener {
        // Во время переподключения ошибки не передаются слушателю
        if (!isReconnection && it.isNotEmpty()) {
            val ex = it[0]
            if (ex is Exception) {
                if (LLog.isLoggable(Log.DEBUG, TAG)) {
                    Timber.tag(TAG)
                    Timber.d("onError ${ex.message}")
                }
                eventsListener.onError(ex)
            } else {
                if (LLog.isLoggable(Log.DEBUG, TAG)) {
                    Timber.tag(TAG)
                    Timber.d("onError $ex")
                }
            }
        }
    }
    private val onClose = Emitter.Listener {
        if (LLog.isLoggable(Log.DEBUG, TAG)) {
            Timber.tag(TAG)
            Timber.d("onClose")
        }
        eventsListener.onClose()
    }
    private val onMessage = Emitter.Listener {
        if (it.isNotEmpty()) {
            if (LLog.isLoggable(Log.DEBUG, TAG)) {
                Timber.tag(TAG)
                Timber.d("onMessage: ${(it[0] as JSONObject).toString(2)}")
            }
            eventsListener.onMessage(it)
        } else {
            if (LLog.isLoggable(Log.DEBUG, TAG)) {
                Timber.tag(TAG)
                Timber.d("onMessage empty")
            }
        }
    }
    private val onReconnectionAttempt = Emitter.Listener {
        isReconnection = true
        if (LLog.isLoggable(Log.DEBUG, TAG)) {
            Timber.tag(TAG)
            Timber.d("onReconnectionAttempt ${it[0]}")
        }
        eventsListener.onReconnectionAttempt(it[0] as Int)
    }
    private val onReconnectionFailure = Emitter.Listener {
        if (LLog.isLoggable(Log.DEBUG, TAG)) {
            Timber.tag(TAG)
            Timber.d("onReconnectionFailure")
        }
        eventsListener.onReconnectionFailure()
    }
    private val onReconnectionSuccessful = Emitter.Listener {
        isReconnection = false
        if (LLog.isLoggable(Log.DEBUG, TAG)) {
            Timber.tag(TAG)
            Timber.d("onReconnectionSuccessful")
        }
        eventsListener.onReconnectionSuccessful()
    }
    private val onReconnectionFailed = Emitter.Listener {
        isReconnection = false
        if (LLog.isLoggable(Log.DEBUG, TAG)) {
            Timber.tag(TAG)
            Timber.d("onReconnectionFailed")
        }
        eventsListener.onReconnectionFailed()
    }

    /**
     * Подключение к серверу
     *
     * @param url ссылка на сервер
     */
    fun connect(url: String) {
        val hostName = ECSession.roomParams?.hostName ?: error("roomParams is null")
        val origin = "https://$hostName"
        val ioOptions = IO.Options.builder()
            .setReconnectionAttempts(RETRIES)
            .setReconnectionDelay(MIN_TIMEOUT)
            .setReconnectionDelayMax(MAX_TIMEOUT)
            .setExtraHeaders(
                mapOf(
                    "Sec-WebSocket-Protocol" to listOf("socketIO"),
                    "origin" to listOf(origin)
                )
            )
            .build()
        socket = if (NetworkUtils.isTestStand(hostName)) {
            getUnSafeSocket(url, ioOptions)
        } else {
            val okHttpClient = OkHttpClient.Builder().retryOnConnectionFailure(false).build()
            ioOptions.callFactory = okHttpClient
            ioOptions.webSocketFactory = okHttpClient
            IO.socket(url, ioOptions)
        }

        socket?.io()?.on(Manager.EVENT_OPEN, onOpen)
        socket?.io()?.on(Manager.EVENT_ERROR, onError)
        socket?.io()?.on(Manager.EVENT_CLOSE, onClose)
        socket?.on(EVENT_MESSAGE, onMessage)
        socket?.io()?.on(Manager.EVENT_RECONNECT_ATTEMPT, onReconnectionAttempt)
        socket?.io()?.on(Manager.EVENT_RECONNECT, onReconnectionSuccessful)
        socket?.io()?.on(Manager.EVENT_RECONNECT_ERROR, onReconnectionFailure)
        socket?.io()?.on(Manager.EVENT_RECONNECT_FAILED, onReconnectionFailed)
        socket?.connect()
    }

    /**
     * Отключиться от сервера
     */
    fun disconnect() {
        socket?.disconnect()
        socket?.off()
        socket?.io()?.off()
        socket = null
    }

    /**
     * Метод фасад для запроса на сервер с методом метода и тела запроса
     *
     * @param method метод
     * @param setupData функция для конфигурирования данных
     */
    fun request(method: String, setupData: (JSONObject) -> Unit): Observable<String> {
        val data = JSONObject().apply(setupData)
        return request(method, data)
    }

    /**
     * Метод фасад для синхронного запроса на сервер.
     * При его вызове обязательно прокиньте [SocketIOException], не уверен что как следует обрабатывается exception.
     *
     * @param method метод
     * @param setupData функция (лямба) для конфигурирования данных
     */
    @WorkerThread
    @Throws(SocketIOException::class)
    fun syncRequest(method: String, setupData: (JSONObject) -> Unit): String {
        val data = JSONObject().apply(setupData)
        return syncRequest(method, data)
    }

    /**
     * Метод фасад для синхронного запроса на сервер.
     * При его вызове обязательно прокиньте [SocketIOException], не уверен что как следует обрабатывается exception.
     *
     * @param method метод
     * @param data данные
     */
    @WorkerThread
    @Throws(SocketIOException::class)
    fun syncRequest(method: String, data: JSONObject = JSONObject()): String {
        if (LLog.isLoggable(Log.DEBUG, TAG)) {
            Timber.tag(TAG)
            Timber.d("syncRequest(), method: $method")
        }
        return try {
            request(method, data).blockingFirst()
        } catch (throwable: Throwable) {
            throw SocketIOException(throwable.message)
        }
    }

    /**
     * Подключение к тестовому стенду, с обычной проверкой сертификата
     */
    private fun getUnSafeSocket(url: String, options: IO.Options): Socket {
        val okHttpClient = NetworkUtils.getUnSafeOkHttpClient()
        options.callFactory = okHttpClient
        options.webSocketFactory = okHttpClient
        return IO.socket(url, options)
    }

    /**
     * Отправка запроса на сервер
     *
     * @param method метод запроса
     */
    private fun request(method: String, data: JSONObject): Observable<String> {
        if (LLog.isLoggable(Log.DEBUG, TAG)) {
            Timber.tag(TAG)
            Timber.d("request(), method: $method   data: ${data.toString(2)}")
        }
        val request = JSONObject().apply {
            put("type", method)
            put("data", data)
        }
        return Observable.create<String> { emitter ->
            socket?.emit(EVENT_MESSAGE, request, getAck(emitter, getTimeout(request)))
                ?: emitter.onError(SocketIOException("socket is not connected"))
        }
    }

    /**
     * Обработчик Ack ответа на запрос
     *
     * @param emitter эммитер для отправки ответа в rx
     * @param timeout время до выхода за timeout, после которого ответ не придет
     */
    private fun getAck(emitter: ObservableEmitter<String>, timeout: Long): AckWithTimeout {
        return object : AckWithTimeout(timeout) {
            override fun onSuccess(vararg args: Any) {
                val response = args[0] as JSONObject
                if (LLog.isLoggable(Log.DEBUG, TAG)) {
                    Timber.tag(TAG)
                    Timber.d("Ack onSuccess ${response.toString(2)}")
                }
                if (!emitter.isDisposed) {
                    if (response.has("error"))
                        emitter.onError(SocketIOException(response.get("error").toString()))
                    else
                        emitter.onNext(response.toString())
                }
            }

            override fun onTimeout() {
                if (!emitter.isDisposed) {
                    emitter.onError(SocketIOException("request timeout"))
                }
            }
        }
    }

    /**
     * Расчет времени timeout в зависимости от размера запроса
     */
    private fun getTimeout(payload: JSONObject): Long {
        return (MIN_TIMEOUT * (15 + 0.1 * payload.toString().length)).toLong()
    }

    companion object {
        private const val TAG = "SocketIO"
        private const val EVENT_MESSAGE = "message"
        /** Количество попыток повторных подключений.*/
        private const val RETRIES = 10
        /** Минимальная задержка перед повторным подключением и базовое время timeout'а запроса (в мс). */
        private const val MIN_TIMEOUT = 1500L
        /** Максимальная задержка перед повторным подключением (в мс). */
        private const val MAX_TIMEOUT = 9000L
    }
}
