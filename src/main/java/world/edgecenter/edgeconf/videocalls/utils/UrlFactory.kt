/*
 * Builds invitation links, config endpoints and the Socket.IO URL for a call. Backend hosts come
 * from a table of host-name regexes mapped to server lists, with a '*' row as fallback, and a
 * digit after a 'serv' room-id prefix picks the server. Test-stand names are rewritten directly
 * instead. When set, balancerHost and balancerToken override the resolved host and user token, but
 * only in the socket URL.
 */
package world.edgecenter.edgeconf.videocalls.utils

import android.text.TextUtils
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.network.NetworkUtils
import world.edgecenter.edgeconf.videocalls.state.LocalUserState
import java.net.URLEncoder
import java.util.Locale

object UrlFactory {

    // Host name regex -> webrtc servers to use for that host
    private val serversMapArray: Array<Array<Any>> = arrayOf(
        arrayOf("maker-site.example\$", arrayOf("webrtc1.provider-a.example","webrtc2.provider-a.example")),
        arrayOf("meet.tenant-one.example", arrayOf("meet-backend.tenant-one.example")),
        arrayOf("meet.preprod.tenant-two.example", arrayOf("meet-backend.preprod.tenant-two.example")),
        arrayOf("video.tenant-two.example", arrayOf("video-backend.tenant-two.example")),
        arrayOf("tenant-three|tenant-one", arrayOf("front-video.tenant-one.example")),
        arrayOf("meetv2|test.provider-b.example|internal-testing.provider-b.example", arrayOf("webrtc-test.provider-a.example")),
        arrayOf("internal-preprod.provider-b.example", arrayOf("webrtc-preprod.provider-b.example")),
        arrayOf(
            "meet-preprod|tenant-four.provider-b.example",
            arrayOf("webrtc-preprod.provider-a.example")
        ),
        arrayOf(
            "tenant-five|tenant-six",
            arrayOf("webrtc3.provider-b.example", "webrtc4.provider-b.example")
        ),
        arrayOf("tenant-seven|tenant-eight|tenant-nine", arrayOf("webrtc4.provider-b.example")),
        arrayOf(
            "*", arrayOf( //other tenants
                "webrtc1.provider-a.example",
                "webrtc2.provider-a.example",
                "webrtc3.provider-b.example",
                "webrtc4.provider-b.example",
                "webrtc5.provider-b.example",
                "webrtc6.provider-b.example",
                "webrtc1.provider-a.example"
            )
        )
    )
    /**
     * Built once from the table; toMap keeps insertion order, so patterns are later tried top to
     * bottom.
     */
    private val serversMapping = convertToMap(serversMapArray)
    /**
     * When non-null, getSocketIOUrl uses this host instead of resolving one; getConfigUrl ignores
     * it.
     */
    internal var balancerHost: String? = null
    /**
     * When non-null, appended to the socket URL as-is, while the fallback user token is
     * URL-encoded first.
     */
    internal var balancerToken: String? = null

    @JvmStatic
    fun getInvitationLink(roomId: String, hostName: String, isWebinar: Boolean, asParticipant :Boolean = false): String =
        String.format(
            Locale.US,
            "https://%s/${if (isWebinar) "webinar" else "call"}/?roomId=%s",
            hostName,
            roomId
        ) + if (isWebinar && asParticipant) "&itisparticipant=true" else ""

    internal fun getDomainConfigUrl(roomId: String): String {
        return "https://balancer.provider-a.example/domain-config/$roomId"
    }

    internal fun getConfigUrl(hostName: String, roomId: String): String {
        val host = when {
            NetworkUtils.isTestStand(hostName) -> getTestStandHost(hostName)
            else -> getWebRtcHost(hostName, roomId)
        }
        return "https://$host/get-config"
    }

    @JvmStatic
    fun getSocketIOUrl(
        hostName: String,
        roomId: String,
        port: Int,
        localUserState: LocalUserState,
        isWebinar: Boolean,
        apiEvent: String?
    ): String {
        val host = balancerHost ?: when {
            NetworkUtils.isTestStand(hostName) -> getTestStandHost(hostName)
            else -> getWebRtcHost(hostName, roomId)
        }
        val peerId = localUserState.id
        var url = "https://$host:$port/?"
        url += "roomId=${URLEncoder.encode(roomId, "UTF-8")}"
        url += "&peerId=${URLEncoder.encode(peerId, "UTF-8")}"
        if (isWebinar) {
            url += "&webinar=true"
            if (localUserState.isParticipant) url += "&itisparticipant=true"
        }
        url += if (!TextUtils.isEmpty(apiEvent)) "&apiEvent=${URLEncoder.encode(apiEvent, "UTF-8")}" else ""
        val token = balancerToken ?: URLEncoder.encode(localUserState.token, "UTF-8")
        url += "&token=$token"
        return url
    }

    /**
     * Each row must hold a String then an Array<String>, or the casts throw; a repeated pattern
     * keeps only its last row.
     */
    private fun convertToMap(mappingArray: Array<Array<Any>>): Map<String, Array<String>> {

        return mappingArray.map { mapItem ->
            mapItem[0] as String to mapItem[1] as Array<String>
        }.toMap()
    }

    private fun getServIndex(roomId: String): Int {
        val roomIdWebrtcServPrefix = "serv"
        // "Serv3ab" gives 3, while "servx1", "serv" and "room1" give 0. Only one digit is read, so
        // indexes run 0-9.
        return if (!roomId.toLowerCase(Locale.ROOT).startsWith(roomIdWebrtcServPrefix)) 0 else {
            val servIndexChar = roomId.getOrNull(roomIdWebrtcServPrefix.length)
            if (servIndexChar != null && Character.isDigit(servIndexChar)) servIndexChar.toString().toInt() else 0
        }
    }

    /**
     * Example: a host matching a one-server row with roomId serv2x gives index 2, beyond lastIndex
     * 0, so the hard-coded default host is returned instead of throwing.
     */
    private fun getWebRtcHost(hostName: String, roomId: String): String {
        val servIndex = getServIndex(roomId)

        val webRtcServers = getWebrtcServers(hostName)
        LLog.d("UrlFactory", "servIndex: ($servIndex) webRtcServers for $hostName: ${webRtcServers.joinToString(", ")}")
        return when {
            servIndex < 0 || servIndex > webRtcServers.lastIndex -> "webrtc1.provider-a.example"
            else -> webRtcServers[servIndex]
        }
    }

    private fun getWebrtcServers(hostName: String): Array<String> {
        val defaultServers = serversMapping["*"]

        // '*' is not a usable regex, so it is kept out of matching and used only as fallback.
        val filteredMapping = serversMapping.filterNot { it.key == "*" }

        // Patterns match anywhere in hostName and unescaped dots match any character; the first
        // matching row wins, so meet.tenant-one.example hits its own row before the later
        // tenant-one pattern.
        return filteredMapping.entries.find { it.key.toRegex().containsMatchIn(hostName) }?.value ?: defaultServers ?: arrayOf()
    }

    /**
     * abc.stand.test becomes abc-backend.test. Without 'stand', substringAfter returns the whole
     * name, so abc.test becomes abc-backend.abc.test.
     */
    private fun getTestStandHost(hostName: String) = hostName.substringBefore(".") + "-backend" + hostName.substringAfter("stand")
}
