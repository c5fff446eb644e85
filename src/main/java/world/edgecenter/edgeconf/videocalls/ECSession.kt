/*
 * Holds the process-wide video-call session: it sets up the media library, fetches room
 * configuration over HTTP, and creates, joins and closes the room client. `init` must run first,
 * because the lazily built local user and `initRoomClient` read `appContext`. `authAndConfigure`
 * tries the domain config request and falls back to `loadConfig`, then reports the result to the
 * listener on the main thread. `setConnectionParams` must come before `connect`, which builds a
 * `RoomClient` and joins; `close` drops the client so a later `connect` can build a new one. Room
 * data is shared through `_roomState`, which is created on the main thread.
 */
package world.edgecenter.edgeconf.videocalls

import android.app.Application
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Logger
import io.github.crow_misia.mediasoup.MediasoupClient
import io.github.crow_misia.webrtc.log.LogHandler
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.webrtc.Logging
import world.edgecenter.edgeconf.videocalls.localuser.ILocalUser
import world.edgecenter.edgeconf.videocalls.localuser.LocalUserBeforeConnectingToRoom
import world.edgecenter.edgeconf.videocalls.localuser.LocalUserInfo
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.logger.LLogConfig
import world.edgecenter.edgeconf.videocalls.logger.LoggerLog
import world.edgecenter.edgeconf.videocalls.model.CameraParams
import world.edgecenter.edgeconf.videocalls.model.NotifyType
import world.edgecenter.edgeconf.videocalls.network.ConnectionState
import world.edgecenter.edgeconf.videocalls.network.RoomClient
import world.edgecenter.edgeconf.videocalls.network.client.VideoFrameListener
import world.edgecenter.edgeconf.videocalls.room.RoomParams
import world.edgecenter.edgeconf.videocalls.room.ThreadWorkers
import world.edgecenter.edgeconf.videocalls.state.IRoomState
import world.edgecenter.edgeconf.videocalls.state.RoomState
import world.edgecenter.edgeconf.videocalls.utils.AudioVolumeAnalyser
import world.edgecenter.edgeconf.videocalls.utils.UrlFactory
import world.edgecenter.edgeconf.videocalls.utils.Utils
import world.edgecenter.edgeconf.videocalls.utils.audio.AudioSwitcher
import world.edgecenter.edgeconf.videocalls.utils.audio.AudioSwitcherImpl

object ECSession : IVideoQualityManager {
    private const val TAG = "ECSession"
    /**
     * One client serves both config requests, so they share its connection pool and defaults.
     */
    private val okHttpClient = OkHttpClient()
    /**
     * Null before `connect` and after `close`; `isClosed` treats null as closed, and the quality
     * methods do nothing while it is null.
     */
    private var roomClient: RoomClient? = null
    const val TIME_OUT = 3000

    /**
     * Only code in this module can assign it; `setConnectionParams` does so, and `connect` fails
     * with an error while it is null.
     */
    var localUserInfo: LocalUserInfo? = null
        internal set

    /**
     * Runs when the object is first touched. `_roomState` is assigned only once the main thread
     * runs the posted task, not during this block.
     */
    init {
        createRoomState()
    }

    var roomParams: RoomParams? = null
    /**
     * Returns the pre-room user until a `RoomClient` exists and again after `close`, always the
     * same lazily built instance.
     */
    val localUser: ILocalUser
        get() = roomClient?.localUser ?: localUserBeforeConnectingToRoom
    val roomState: IRoomState
        get() = _roomState
    val cameraParams = CameraParams()
    var videoFrameListener: VideoFrameListener? = null
    var onAvailableChatListener: ((JSONObject) -> Unit)? = null
    /**
     * Built on first access from `appContext`, so `init` must already have run. Its capturer and
     * factories are separate from the ones `initRoomClient` creates for each connection.
     */
    private val localUserBeforeConnectingToRoom by lazy {
        val camCapturer = Utils.createCamCapturer(appContext)
        val mediaConstraintsOption = Utils.createMediaConstraintsOption(camCapturer)
        val componentFactory = Utils.createComponentFactory(mediaConstraintsOption)
        val peerConnectionFactory = Utils.createPeerConnectionFactory(componentFactory, appContext)

        LocalUserBeforeConnectingToRoom(
            componentFactory, camCapturer, peerConnectionFactory, mediaConstraintsOption
        )
    }
    val audioSwitcher: AudioSwitcher by lazy { AudioSwitcherImpl(appContext) }
    /**
     * Started by the first room the process joins; it runs for the life of the process.
     */
    internal val audioVolumeAnalyser by lazy { AudioVolumeAnalyser(_roomState) }
    internal lateinit var appContext: Application
    internal lateinit var _roomState: RoomState

    /**
     * Turns on trace-level mediasoup logging with the default handler, in place of the silent
     * handler that `init` installs.
     */
    fun activateLogger() {
        Logger.setLogLevel(Logger.LogLevel.LOG_TRACE)
        Logger.setDefaultHandler()
    }

    fun addLogger(logger: world.edgecenter.edgeconf.videocalls.logger.Logger) {
        LLogConfig.addLoggers(logger)
    }
    /**
     * Nulling the client after closing it makes `isClosed` return true, so the next `connect`
     * builds a fresh client instead of returning early.
     */
    fun close() {
        roomClient?.close()
        roomClient = null
        LLog.d(TAG, "close")
    }

    @Async
    fun authAndConfigure(
        hostName: String, roomId: String, listener: ECAuthResultListener
    ) {
        loadDomainConfig(hostName, roomId, listener)
    }
    fun connect() {
        LLog.d(TAG, "connect")
        // The preview camera is turned off before the checks below, so it stays off even if
        // `connect` then throws.
        localUserBeforeConnectingToRoom.disableCam()
        val roomParams = roomParams ?: error("roomParams is null")
        val localUserInfo = localUserInfo ?: error("localUserInfo is null")
        val userId = localUserInfo.id
        if (userId.isEmpty()) throw IllegalArgumentException("userId is empty")
        val hostName = roomParams.hostName
        if (hostName.isEmpty()) throw IllegalArgumentException("hostName is empty")
        // When a client exists and its state is neither `Closed` nor `Uninitialized`, `connect`
        // returns without rejoining, so a repeated call never makes a second client.
        if (!isClosed()) {
            return
        }
        initRoomClient()
        // The local identity is posted into room state before `join` is called.
        roomState.localUserState.postValue {
            it.id = localUserInfo.id
            it.displayName = localUserInfo.displayName
            it.token = localUserInfo.token
            it.isParticipant = localUserInfo.isParticipant
        }
        roomClient?.join()
    }

    fun init(
        appContext: Application
    ) {
        ECSession.appContext = appContext
        // The handler body is empty and the severity is `LS_NONE`, so native WebRTC logs are
        // dropped unless `activateLogger` is called later.
        MediasoupClient.initialize(
            appContext,
            object : LogHandler {
                override fun log(
                    level: Int,
                    tag: String?,
                    throwable: Throwable?,
                    message: String?,
                    vararg args: Any
                ) {
                }
            },
            false,
            null,
            Logging.Severity.LS_NONE
        )
        LLogConfig.run {
            addLoggers(LoggerLog())
        }


    }

    /**
     * Both values are read by `connect`, so this must be called before it.
     */
    fun setConnectionParams(localUserInfo: LocalUserInfo, roomParams: RoomParams) {
        this.roomParams = roomParams
        this.localUserInfo = localUserInfo
    }

    /**
     * Each quality call is passed to the current `RoomClient` and has no effect before `connect`
     * or after `close`.
     */
    override fun setMaxVideoQualityForUser(userId: String) {
        roomClient?.setMaxVideoQualityForUser(userId)
    }

    override fun resetVideoQualities() {
        roomClient?.resetVideoQualities()
    }

    @Async
    private fun loadDomainConfig(
        hostName: String, roomId: String, listener: ECAuthResultListener
    ) {
        // Both config requests send the room host as the `origin` header.
        val origin = "https://$hostName"
        val request = Request.Builder()
            .url(UrlFactory.getDomainConfigUrl(roomId))
            .addHeader("origin", origin)
            .method("GET", null)
            .build()

        try {
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A network failure is not reported here; the request is retried through
                    // `loadConfig`.
                    loadConfig(hostName, roomId, listener)
                }

                override fun onResponse(call: Call, response: Response) {
                    // string() reads the body once and uses it up. The parsed JSON below depends
                    // on this single read. A body that is not JSON falls back like a failed request.
                    val responseBody = response.body?.string()
                    val jsonResponse = responseBody?.let { runCatching { JSONObject(it) }.getOrNull() }

                    if (response.isSuccessful && jsonResponse != null) {
                        // `optBoolean` gives false when the key is missing, which sends the call
                        // on to `loadConfig`.
                        val exists = jsonResponse.optBoolean("exists")

                        if (exists) {
                            val coreConfig = jsonResponse.optJSONObject("config")
                            val options = coreConfig?.optJSONObject("options")
                            val mobileSettings = options?.optJSONObject("mobileSettings")
                            // Example: for
                            // `{"exists":true,"config":{"options":{"mobileSettings":{"androidAppMinVersion":"2.5.0"}}}}`,
                            // 2.5.0 is not above 2.6.18, so the balancer values are stored and
                            // `onSuccess` runs.
                            val minSupportedVersion = mobileSettings?.optString("androidAppMinVersion")
                            if (minSupportedVersion.isNullOrBlank()) {
                                loadConfig(hostName, roomId, listener)
                            } else if (!isDeprecatedVersion(minSupportedVersion)) {
                                // `optString` returns an empty string for a missing key, so the
                                // blank checks leave any earlier balancer host and token
                                // unchanged.
                                val domain = jsonResponse.optString("domain")
                                if (domain.isNotBlank()) {
                                    UrlFactory.balancerHost = domain
                                }
                                val token = jsonResponse.optString("token")
                                if (token.isNotBlank()) {
                                    UrlFactory.balancerToken = token
                                }
                                // Here the ICE servers and backgrounds come from the nested
                                // `config` object. `loadConfig` passes its whole body, which has
                                // `options` at the top level.
                                _roomState.setIceServersIfAvailable(coreConfig)
                                _roomState.setVirtualBackgroundsIfAvailable(coreConfig)
                                // OkHttp calls back on its own thread, so the listener calls are
                                // posted to the main handler.
                                ThreadWorkers.mainHandler.post {
                                    listener.onSuccess()
                                }
                            } else {
                                ThreadWorkers.mainHandler.post {
                                    listener.onVersionDeprecated(minSupportedVersion)
                                }
                            }
                        } else {
                            loadConfig(hostName, roomId, listener)
                        }
                    } else {
                        loadConfig(hostName, roomId, listener)
                    }
                }
            })
        } catch (e: Exception) {
            // If enqueueing itself throws, the same fallback is used as for a failed request.
            loadConfig(hostName, roomId, listener)
        }
    }

    @Async
    internal fun loadConfig(
        hostName: String, roomId: String, listener: ECAuthResultListener
    ) {
        val origin = "https://$hostName"
        val request = Request.Builder()
            .url(UrlFactory.getConfigUrl(hostName, roomId))
            .addHeader("origin", origin)
            .method("GET", null)
            .build()
        try {
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Every failure path here adds an access-error notice to room state before
                    // calling `onFailure`.
                    _roomState.addNotify(NotifyType.ACCESS_ERROR, "Что-то пошло не так")
                    ThreadWorkers.mainHandler.post {
                        listener.onFailure(e)
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        // A non-2xx code is passed with the listener to `handleAuthError`. The
                        // unread response is closed here to free its connection.
                        _roomState.handleAuthError(response.code, listener)
                        response.close()
                        return
                    }
                    // An empty or non-JSON body or a missing androidAppMinVersion leaves
                    // minSupportedVersion null and ends in onFailure.
                    val configBody = response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
                    val options = configBody?.optJSONObject("options")
                    val mobileSettings = options?.optJSONObject("mobileSettings")
                    val minSupportedVersion = mobileSettings?.optString("androidAppMinVersion")
                    if (minSupportedVersion.isNullOrBlank()) {
                        _roomState.addNotify(NotifyType.ACCESS_ERROR, "Что-то пошло не так")
                        ThreadWorkers.mainHandler.post {
                            listener.onFailure()
                        }
                    } else if (!isDeprecatedVersion(minSupportedVersion)) {
                        _roomState.setIceServersIfAvailable(configBody)
                        _roomState.setVirtualBackgroundsIfAvailable(configBody)
                        ThreadWorkers.mainHandler.post {
                            listener.onSuccess()
                        }
                    } else {
                        ThreadWorkers.mainHandler.post {
                            listener.onVersionDeprecated(minSupportedVersion)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            _roomState.addNotify(NotifyType.ACCESS_ERROR, "Что-то пошло не так")
            ThreadWorkers.mainHandler.post {
                listener.onFailure(e)
            }
        }
    }

    private fun createRoomState() {
        ThreadWorkers.mainHandler.post {
            _roomState = RoomState()
        }
    }

    private fun initRoomClient() {
        val camCapturer = Utils.createCamCapturer(appContext)
        val mediaConstraintsOption = Utils.createMediaConstraintsOption(camCapturer)
        val componentFactory = Utils.createComponentFactory(mediaConstraintsOption)
        val peerConnectionFactory = Utils.createPeerConnectionFactory(componentFactory, appContext)
        val device = Device(peerConnectionFactory)
        roomClient = RoomClient(
            camCapturer,
            componentFactory,
            mediaConstraintsOption,
            device,
            peerConnectionFactory
        )
    }


    // Compares the SDK version with the minimum version required by the server.
    internal fun isDeprecatedVersion(minSupportedVersion: String): Boolean {
        val minVersion = minSupportedVersion.split(".").map { it.toInt() }
        val currentVersion = "2.6.18".split(".").map { it.toInt() }
        for (i in 0 until minOf(minVersion.size, currentVersion.size)) {
            if (currentVersion[i] < minVersion[i]) return true
            if (currentVersion[i] > minVersion[i]) return false
        }
        return false
    }
    /**
     * A null `roomInfo` value gives a null status, which counts as not closed, so `connect`
     * returns early in that state.
     */
    fun isClosed(): Boolean {
        if (roomClient == null) return true
        // Only a present client whose room state is `Closed` or `Uninitialized` counts as closed.
        val status = roomState.roomInfo.value?.connectionState

        return status is ConnectionState.Closed || status is ConnectionState.Uninitialized
    }
}
