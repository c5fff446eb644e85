/*
 * Checks how LLog fans out each line. A line reaches every logger added through ECSession or
 * LLogConfig whose isLoggable accepts its priority and tag, and it also reaches Android's log,
 * which Robolectric's ShadowLog captures. Recorder stores each accepted line as "priority tag
 * text", where the text is the throwable's message if one is given and the log message otherwise.
 */
package world.edgecenter.edgeconf.videocalls.logger

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.initSession

@RunWith(RobolectricTestRunner::class)
class LLogTest {
    /**
     * By default a Recorder accepts every priority and every tag.
     */
    private class Recorder(private val accepts: (Int, String?) -> Boolean = { _, _ -> true }) : Logger {
        val lines = mutableListOf<String>()

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            lines += "$priority $tag ${t?.message ?: message}"
        }

        override fun isLoggable(priority: Int, tag: String?) = accepts(priority, tag)
    }

    @Test
    fun initGivesRoomStateAndLinesReachAddedLoggersAndAndroidLog() {
        initSession()
        val recorder = Recorder()
        ECSession.addLogger(recorder)

        LLog.i { "hello" }
        LLogConfig.removeLogger(recorder)
        LLog.i { "gone" }

        // "gone" is missing because the recorder was removed first; 4 is Log.INFO, and an untagged
        // call passes a null tag.
        assertEquals(listOf("4 null hello"), recorder.lines)
        val logs = ShadowLog.getLogs().map { "${it.type} ${it.tag} ${it.msg}" }
        // Android's log still has both lines under the ECSession tag, so that output does not
        // depend on the removed recorder.
        assertTrue(logs.toString(), logs.containsAll(listOf("4 ECSession hello", "4 ECSession gone")))
    }

    @Test
    fun eachLoggerGetsOnlyWhatItsIsLoggableAccepts() {
        val warnings = Recorder { priority, _ -> priority >= Log.WARN }
        val tagged = Recorder { _, tag -> tag == "T" }
        LLogConfig.removeAllLoggers() // the LoggerLog that ECSession.init adds takes every line
        LLogConfig.addLoggers(warnings, tagged)

        // The message lambda throws if it runs, so this call passing proves the message is built
        // only when some logger accepts. VERBOSE fails the warnings filter and tag "X" fails the
        // tagged filter.
        LLog.v("X") { error("message built for no logger") }
        LLog.e { "untagged" } // the rejected tag above must not stick to this line
        LLog.d("T") { "debug" }
        LLog.w("T", RuntimeException("boom"))
        LLogConfig.removeAllLoggers()
        // With no loggers left, no message lambda may run at all.
        LLog.a { error("message built after removeAllLoggers") }

        // 6 is ERROR, 5 is WARN and 3 is DEBUG; the warning with a throwable records its message
        // "boom".
        assertEquals(listOf("6 null untagged", "5 T boom"), warnings.lines)
        assertEquals(listOf("3 T debug", "5 T boom"), tagged.lines)
    }
}
