/*
 * Wraps an Android AudioDeviceInfo in one of four device kinds, each with a fixed display name
 * from the companion constants. Code can branch on the subclass and still reach the platform
 * device through deviceInfo.
 */
package world.edgecenter.edgeconf.videocalls.utils.audio

import android.media.AudioDeviceInfo

/**
 * AudioOutputDevice assigned to [AudioOutputDevice.BluetoothHeadset], [AudioOutputDevice.WiredHeadset], [AudioOutputDevice.Earpiece], [AudioOutputDevice.Speakerphone].
 */
sealed class AudioOutputDevice(val name: String, val deviceInfo: AudioDeviceInfo) {
    class BluetoothHeadset(deviceInfo: AudioDeviceInfo): AudioOutputDevice(BLUETOOTH, deviceInfo)
    class WiredHeadset(deviceInfo: AudioDeviceInfo): AudioOutputDevice(WIRED_HEADSET, deviceInfo)
    class Earpiece(deviceInfo: AudioDeviceInfo): AudioOutputDevice(EARPIECE, deviceInfo)
    class Speakerphone(deviceInfo: AudioDeviceInfo): AudioOutputDevice(SPEAKERPHONE, deviceInfo)

    /**
     * Display names that each subclass passes as name, one constant per kind.
     */
    companion object {
        const val BLUETOOTH = "Bluetooth"
        const val WIRED_HEADSET = "Wired Headset"
        const val EARPIECE = "Earpiece"
        const val SPEAKERPHONE = "Speakerphone"
    }
}
