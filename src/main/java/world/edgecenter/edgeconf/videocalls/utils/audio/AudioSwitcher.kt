package world.edgecenter.edgeconf.videocalls.utils.audio

/**
 * Listeners get the full device list and the resulting device in one call. selectedOutputDevice
 * may return null, so callers must handle having no device selected.
 */
interface AudioSwitcher {
    /**
     * Lifecycle start
     */
    fun start()

    /**
     * Lifecycle stop
     */
    fun stop()

    /**
     * Called when is on [Call]
     */
    fun activate()

    /**
     * Called when is off [Call]
     */
    fun deactivate()

    /**
     * [List] of available audio output devices, and result audio output device
     */
    fun addAudioOutputChangeListener(listener: AudioOutputChangeListener)
    /**
     * Remove audio output [AudioOutputChangeListener]
     */
    fun removeAudioOutputChangeListener(listener: AudioOutputChangeListener)

    /**
     * Select one of the available audio output device
     */
    fun selectOutputDevice(outputDevice: AudioOutputDevice)

    /**
     * Current selected audio output device
     */
    fun selectedOutputDevice(): AudioOutputDevice?

    /**
     * Available audio output devices
     */
    fun availableAudioOutputDevices(): List<AudioOutputDevice>
}
