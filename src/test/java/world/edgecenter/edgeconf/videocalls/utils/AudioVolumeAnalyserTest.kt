/*
 * Checks active-speaker detection and the warning for speaking into a muted mic, using a
 * ShadowAudioRecord source that returns one constant sample. Speakers come from two paths: bob's
 * audio producer reports level 0.5, and the local user's level comes from the fake mic's
 * amplitude. While muted, the mic is still read through the analyser's own AudioRecord; loud input
 * warns and quiet input must not. Unmuting releases that recorder.
 */
package world.edgecenter.edgeconf.videocalls.utils

import android.Manifest
import android.media.AudioRecord
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.RoomTest
import world.edgecenter.edgeconf.videocalls.awaitMain
import world.edgecenter.edgeconf.videocalls.joinRoom
import world.edgecenter.edgeconf.videocalls.model.Speaker
import world.edgecenter.edgeconf.videocalls.model.TrackSource

@RunWith(RobolectricTestRunner::class)
class AudioVolumeAnalyserTest : RoomTest() {
    /**
     * Created on first use inside joinAndSpeak, so bob joins after Alice's mic is already on.
     */
    private val bob by lazy { peer("volume-room", "bob") }
    private val notices = mutableListOf<String>()

    @Before
    fun grantMic() = shadowOf(ECSession.appContext).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @After
    fun clearMic() = ShadowAudioRecord.clearSource()

    /** Mic hears [amplitude] (level /32768, 20·log10 dB); join with it on, bob sends level 0.5. Gives his producer. */
    private fun joinAndSpeak(amplitude: Short): String {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Fills the requested range with the amplitude and reports the whole size as read.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) =
                size.also { data.fill(amplitude, offset, offset + size) }
        })
        joinRoom("volume-room", "Alice")
        state.notify.observeForever { notices += it.text }
        // Notices from before this point, such as those from joining, are dropped.
        notices.clear()
        ECSession.localUser.toggleMic(true)
        awaitMain { state.producers.value?.filter(TrackSource.MIC) != null }
        return bob.produce("audio", "mic", JSONObject().put("audioLevel", 0.5))
    }

    @Test
    fun speakersFromStatsAndMutedMicHearingSpeechWarns() {
        // 8192 / 32768 gives the local level 0.25.
        joinAndSpeak(8192)
        val me = Speaker(ECSession.localUserInfo!!.id, 0.25)
        awaitMain { state.roomActiveSpeakers.toSet() == setOf(Speaker("bob", 0.5), me) }

        ECSession.localUser.toggleMic(false)
        // Muting while the input is loud warns and removes the local user from the speakers,
        // leaving only bob.
        awaitMain { Notifications.speakWithOffMicro in notices && state.roomActiveSpeakers == listOf(Speaker("bob", 0.5)) }
    }

    @Test
    fun quietMicAndPausedConsumerAreNoSpeakersNorWarn() {
        // Amplitude 50 is about 34 dB by 20·log10(50), too quiet to count: only bob is listed as a
        // speaker.
        val producerId = joinAndSpeak(50)
        awaitMain { state.roomActiveSpeakers.isNotEmpty() }
        assertEquals(listOf(Speaker("bob", 0.5)), state.roomActiveSpeakers)

        ECSession.localUser.toggleMic(false)
        bob.request("pauseProducer", JSONObject().put("producerId", producerId))
        awaitMain { state.roomActiveSpeakers.isEmpty() }
        // 2.5 seconds is enough for two reads of the muted mic.
        val end = System.currentTimeMillis() + 2500 // two reads of the muted mic at 34 dB
        awaitMain { System.currentTimeMillis() > end }
        assertFalse(notices.toString(), Notifications.speakWithOffMicro in notices)

        // Unmuting lets the muted mic's recorder go.
        val recorder = ReflectionHelpers.getField<AudioRecord>(ECSession.audioVolumeAnalyser, "audioRecord")
        ECSession.localUser.toggleMic(true)
        awaitMain { recorder.state == AudioRecord.STATE_UNINITIALIZED }
    }
}
