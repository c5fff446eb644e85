/*
 * Robolectric tests of ECSession's configuration, error texts, version check and connect checks,
 * against the call server that setUp starts before each test. Config tests call authAndConfigure
 * with a listener that records one word per callback, drive the main looper until something
 * arrives and expect exactly one result. Other tests call handleAuthError, isDeprecatedVersion and
 * connect directly.
 */
package world.edgecenter.edgeconf.videocalls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.edgecenter.edgeconf.videocalls.localuser.LocalUserInfo
import world.edgecenter.edgeconf.videocalls.model.RemoteImage
import world.edgecenter.edgeconf.videocalls.room.RoomParams

@RunWith(RobolectricTestRunner::class)
class ECSessionTest {
    /**
     * One entry per listener callback, in the order the main looper ran them.
     */
    private val results = mutableListOf<String>()
    private val listener = object : ECAuthResultListener {
        override fun onSuccess() {
            results += "success"
        }

        override fun onVersionDeprecated(minVersion: String) {
            results += "deprecated $minVersion"
        }

        override fun onFailure(exception: Exception?) {
            results += "failure"
        }
    }

    @Before
    fun setUp() {
        startServer()
        initSession()
    }

    private fun configure(host: String, roomId: String): String {
        results.clear()
        ECSession.authAndConfigure(host, roomId, listener)
        // single() then throws if more than one callback arrived by that time, so a doubled
        // callback fails the test.
        awaitMain { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun domainConfigSetsIceServersAndBackgrounds() {
        assertEquals("success", configure(HOST, "config-room"))
        // The ICE servers are kept only as the array's JSON text, so the check is a substring
        // match.
        assertTrue(ECSession._roomState.iceServers!!.contains("stun:"))
        assertEquals(listOf(RemoteImage("office", "https://balancer.provider-a.example/backgrounds/office.jpg")),
            ECSession.roomState.virtualBackgrounds)
    }

    @Test
    fun serverMinVersionAboveTheSdkIsDeprecated() {
        // The server's minimum version is passed on unchanged in onVersionDeprecated.
        assertEquals("deprecated 9.0.0", configure(HOST, "old-app"))
    }

    @Test
    fun withoutDomainConfigTheHostConfigAnswers() {
        assertEquals("success", configure(HOST, "no-domain"))
        // Collected after the first call, so only the second host's notice, its 403 text, is
        // expected.
        val notices = collectNotices()
        assertEquals("failure", configure("video.tenant-two.example", "no-domain"))
        assertEquals(listOf("Доступ к комнате видеозвонка запрещен (status code 403)"), notices)
    }

    @Test
    fun configAnswersThatAreNoJsonFallBackOrFail() {
        assertEquals("success", configure(HOST, "html-domain"))
        assertEquals("failure", configure("app.tenant-three.example", "no-domain"))
    }

    @Test
    fun httpErrorsGetTheirTexts() {
        val notices = collectNotices()
        // Each call posts a notice and then onFailure, so four codes give four of each; the 406
        // text has no status code.
        listOf(404, 406, 418, 502).forEach { ECSession._roomState.handleAuthError(it, listener) }
        awaitMain { results.size == 4 }
        assertEquals(
            listOf(
                "Клиент не найден (status code 404)",
                "Услуга видеозвонков отключена для клиента",
                "Ошибка доступа (status code 418)",
                "Ошибка на стороне сервера (status code 502)"
            ), notices
        )
        assertEquals(List(4) { "failure" }, results)
    }

    @Test
    fun versionsComparePartByPart() {
        // 2.7 counts as deprecated while 2.6.18 and 2.5.99 do not, so the second part decides
        // before the third is read.
        assertTrue(ECSession.isDeprecatedVersion("2.7"))
        assertFalse(ECSession.isDeprecatedVersion("2.6.18"))
        assertFalse(ECSession.isDeprecatedVersion("2.5.99"))
    }

    @Test
    fun connectRefusesBadParams() {
        // Neither params call throws; the empty user id, then the empty host, is refused only when
        // connect runs.
        ECSession.setConnectionParams(LocalUserInfo("Ann", id = ""), RoomParams(HOST, "r", PORT))
        assertThrows(IllegalArgumentException::class.java) { ECSession.connect() }
        ECSession.setConnectionParams(LocalUserInfo("Ann"), RoomParams("", "r", PORT))
        assertThrows(IllegalArgumentException::class.java) { ECSession.connect() }
    }
}
