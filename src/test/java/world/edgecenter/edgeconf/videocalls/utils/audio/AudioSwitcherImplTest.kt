/*
 * Drives the audio switcher against Robolectric's AudioManager shadow. Output devices are put on
 * the shadow, then a switcher is built and started. Every output-change callback is recorded in
 * told as the device names plus the selected name, or null when none is selected. The tests check
 * which device a call starts on, that plugging and unplugging devices reroutes only between
 * activate and deactivate, and that stop restores the mode and microphone state.
 */
package world.edgecenter.edgeconf.videocalls.utils.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.initSession

@RunWith(RobolectricTestRunner::class)
class AudioSwitcherImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val told = mutableListOf<String>()

    /** Its id is its type: real devices have distinct ids. */
    private fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        // Writes the id inside the port's handle, so communicationDevice?.id can be compared with
        // the type constants.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField(it, "mPort"), "mHandle"), "mId", type)
    }

    /**
     * The devices go on the shadow before the switcher is built, so it sees them from the start.
     * By default each call builds a fresh AudioSwitcherImpl.
     */
    private fun started(vararg types: Int, switcher: () -> AudioSwitcher = { AudioSwitcherImpl(app) }): AudioSwitcher {
        shadowOf(audioManager).setOutputDevices(types.map(::device))
        return switcher().apply {
            addAudioOutputChangeListener { devices, selected -> told += "${devices.map { it.name }} ${selected?.name}" }
            start()
        }
    }

    @Test
    fun callIsRoutedToTheHeadsetAndTheStateRestoredAfter() {
        initSession()
        audioManager.isMicrophoneMute = true
        val switcher = started(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET) { ECSession.audioSwitcher }

        switcher.activate()
        // There is exactly one report. The earpiece is hidden while a wired headset is present,
        // and activate selects the headset.
        assertEquals(listOf("[Wired Headset, Speakerphone] Wired Headset"), told)
        assertEquals(TYPE_WIRED_HEADSET, audioManager.communicationDevice?.id)
        // Activating sets communication mode and unmutes the microphone that was muted before.
        assertEquals(listOf(AudioManager.MODE_IN_COMMUNICATION, false), listOf(audioManager.mode, audioManager.isMicrophoneMute))
        // Index 1 is Speakerphone in the list reported above.
        switcher.selectOutputDevice(switcher.availableAudioOutputDevices()[1])
        assertEquals(TYPE_BUILTIN_SPEAKER, audioManager.communicationDevice?.id)

        switcher.stop()
        // stop puts back the mode and the mute state from before activate, and clears the
        // communication device.
        assertEquals(listOf(AudioManager.MODE_NORMAL, true), listOf(audioManager.mode, audioManager.isMicrophoneMute))
        assertNull(audioManager.communicationDevice)
    }

    @Test
    fun startDeviceIsTheLastHeadsetElseTheSpeakerElseTheFirst() {
        listOf(intArrayOf(TYPE_BLUETOOTH_SCO, TYPE_BUILTIN_SPEAKER), intArrayOf(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER),
            intArrayOf(TYPE_BUILTIN_EARPIECE)).forEach { started(*it).run { activate(); stop() } }
        // In these cases Bluetooth is chosen over the speaker, the speaker over the earpiece, and
        // a lone earpiece is used.
        assertEquals(listOf("[Bluetooth, Speakerphone] Bluetooth", "[Earpiece, Speakerphone] Speakerphone", "[Earpiece] Earpiece"), told)
    }

    @Test
    fun devicesPluggedInACallAreRoutedToAndUnpluggingFallsBackToTheSpeaker() {
        val switcher = started(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER)
        val (wired, bluetooth) = device(TYPE_WIRED_HEADSET) to device(TYPE_BLUETOOTH_SCO)
        val devices = shadowOf(audioManager)
        devices.addOutputDevice(wired, true)
        // Outside a call the changed list is still reported, but nothing is selected.
        assertEquals("[Wired Headset, Speakerphone] null", told.last())
        // Outside a call, unplugging routes nowhere.
        devices.removeOutputDevice(wired, true)
        assertEquals("[Earpiece, Speakerphone] null", told.last())
        devices.addOutputDevice(wired, true)
        switcher.activate()
        devices.removeOutputDevice(wired, true)
        // Unplugging the headset during a call falls back to the speaker, not to the earpiece.
        assertEquals("[Earpiece, Speakerphone] Speakerphone", told.last())

        devices.addOutputDevice(bluetooth, true)
        // Unlike the wired headset, Bluetooth leaves the earpiece in the list. It is appended and
        // selected at once.
        assertEquals("[Earpiece, Speakerphone, Bluetooth] Bluetooth", told.last())
        devices.removeOutputDevice(bluetooth, true)
        assertEquals(TYPE_BUILTIN_SPEAKER, audioManager.communicationDevice?.id)

        devices.addOutputDevice(bluetooth, true)
        switcher.deactivate()
        devices.removeOutputDevice(bluetooth, true)
        // After deactivate, unplugging routes nowhere and the communication device stays cleared.
        assertNull(audioManager.communicationDevice)
    }
}
