package world.edgecenter.edgeconf.videocalls.utils.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import world.edgecenter.edgeconf.videocalls.logger.LLog
import world.edgecenter.edgeconf.videocalls.room.ThreadWorkers

/**
 * The `AudioSwitcherImpl` class is an implementation of the `AudioSwitcher`
 * interface. It provides functionality to manage and switch between different
 * audio output devices such as Bluetooth headsets, wired headsets, earpiece, and
 * speakerphone.
 *
 * @property context The context in which the `AudioSwitcherImpl` operates.
 */
class AudioSwitcherImpl(private val context: Context) : AudioSwitcher {

    companion object {
        /**
         * Used as the log tag for every message from this class.
         */
        val TAG: String = AudioSwitcherImpl::class.java.simpleName
    }

    /**
     * Lifecycle state of the audio switcher.
     */
    
    private enum class State {
        STARTED, ACTIVATED, STOPPED,
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    
    private var audioFocusRequest: AudioFocusRequest? = null

    
    /**
     * Focus changes are ignored, so losing focus does not change routing or mute state.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }

    private val scoStateIntentFilter = IntentFilter().apply {
        addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            addedDevices?.forEach {
                considerAddingDeviceToOutputDevices(it)
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            removedDevices?.forEach {
                considerRemovingDeviceFromOutputDevices(it)
            }
        }
    }

    /**
     * This logging listener is always the first entry and is never removed unless this same
     * instance is passed.
     */
    private val defaultAudioDeviceChangeListener =
        { audioDevices: List<AudioOutputDevice>, selectedAudioDevice: AudioOutputDevice? ->
            LLog.d(TAG, "audioDeviceChangeListener audioDevices: $audioDevices")
            LLog.d(TAG, "audioDeviceChangeListener selectedAudioDevice: ${selectedAudioDevice?.name}")
        }

    /**
     * The outputDeviceChangeListeners variable is a mutable list of functions that take two parameters:
     * - audioDevices: A list of AudioOutputDevice objects representing the available audio devices.
     * - selectedAudioDevice: The currently selected audio output device, represented by an AudioOutputDevice object, or null if none is selected.
     *
     * @property outputDeviceChangeListeners A mutable list of functions of type:
     * (List<AudioOutputDevice>, AudioOutputDevice?) -> Unit
     *
     */
    private val outputDeviceChangeListeners: MutableList<((audioDevices: List<AudioOutputDevice>, selectedAudioDevice: AudioOutputDevice?) -> Unit)> =
        mutableListOf(defaultAudioDeviceChangeListener)

    
    private val outputDevices = mutableListOf<AudioOutputDevice>()

    
    private var selectedOutputDevice: AudioOutputDevice? = null

    
    private var savedAudioMode = 0

    
    private var savedIsMicrophoneMuted = false
    
    private var savedSpeakerphoneEnabled = false

    
    private var bluetoothScoActive = false

    
    private var audioSwitcherState: State = State.STOPPED

    
    /**
     * Set only when a Bluetooth headset is chosen before SCO is up (below Android S). The SCO
     * receiver then finishes the routing once the link reports connected.
     */
    private var needSwitchToBleHeadsetAfterScoActivates = false

    
    private val scoAudioStateReceiver = object : BroadcastReceiver() {
        
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra yields -1, which falls to the else branch and is treated as SCO not
            // active.
            val state = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) ?: -1
            LLog.d(TAG, "audioStateReceiver: $state mode: ${audioManager.mode}")
            when (state) {
                AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                    bluetoothScoActive = true
                    // Bluetooth routing is applied only after SCO is connected. Setting the flags
                    // earlier would leave audio on the previous route while the link is still
                    // being set up.
                    if (needSwitchToBleHeadsetAfterScoActivates) {
                        needSwitchToBleHeadsetAfterScoActivates = false
                        audioManager.isSpeakerphoneOn = false
                        audioManager.isBluetoothScoOn = true
                    }
                }

                else -> {
                    // Any state other than connected, including connecting and error, clears the
                    // flag. The next Bluetooth selection will then call startBluetoothSco again.
                    bluetoothScoActive = false
                }
            }
        }
    }

    /**
     * Adds the currently available output devices to the outputDevices list.
     */
    init {
        // Find the existing devices and add them to the outputDevices list.
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach {
            // The state is still STOPPED here, so devices are only listed and nothing is selected.
            considerAddingDeviceToOutputDevices(it)
        }
    }

    /**
     * Starts the audio switcher by registering an audio device callback to monitor device changes.
     *
     * If the audio switcher is already started, it logs a message indicating that the switcher is already started.
     */
    
    override fun start() {
        // Lifecycle is STOPPED to STARTED to ACTIVATED. Calls made from any other state only log.
        if (audioSwitcherState == State.STOPPED) {
            // Android reports every currently connected device through onAudioDevicesAdded right
            // after registration. Those devices were already added in init, so the name checks in
            // considerAddingDeviceToOutputDevices keep the list free of duplicates. Callbacks run
            // on the main handler.
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, ThreadWorkers.mainHandler)

            audioSwitcherState = State.STARTED
        } else {
            LLog.d(TAG, "AudioSwitcher already started")
        }
    }

    /**
     * Adds a listener to monitor changes in the audio output devices.
     *
     * The listener provides two parameters:
     * - `audioDevices`: A list of `AudioOutputDevice` objects representing the available audio devices.
     * - `selectedAudioDevice`: The currently selected `AudioOutputDevice`, or `null` if none is selected.
     *
     * @param listener The listener function to be added. It takes a list of available audio devices
     * and the currently selected audio device as its parameters and returns `Unit`.
     */
    
    override fun addAudioOutputChangeListener(listener: (audioDevices: List<AudioOutputDevice>, selectedAudioDevice: AudioOutputDevice?) -> Unit) {
        // Listeners are called in the order they were added, after the default logger.
        outputDeviceChangeListeners += listener
    }

    /**
     * Removes a listener that monitors changes in the audio output devices.
     *
     * The listener provides two parameters:
     * - `audioDevices`: A list of `AudioOutputDevice` objects representing the available audio devices.
     * - `selectedAudioDevice`: The currently selected `AudioOutputDevice`, or `null` if none is selected.
     *
     * @param listener The listener function to be removed. It takes a list of available audio devices
     * and the currently selected audio device as its parameters and returns `Unit`.
     */
    
    override fun removeAudioOutputChangeListener(listener: (audioDevices: List<AudioOutputDevice>, selectedAudioDevice: AudioOutputDevice?) -> Unit) {
        // Removal matches by lambda equality, so the exact instance passed to
        // addAudioOutputChangeListener must be given.
        outputDeviceChangeListeners -= listener
    }


    /**
     * The activate() method sets the audio mode to MODE_IN_COMMUNICATION and unmutes the microphone.
     * It also requests audio focus, registers a SCO audio state receiver, and selects the appropriate audio output device.
     *
     * The method performs the following actions:
     * - Caches the current audio state.
     * - Sets the audio mode to MODE_IN_COMMUNICATION.
     * - Unmutes the microphone.
     * - Requests audio focus.
     * - Registers a SCO audio state receiver.
     * - Selects the appropriate audio output device.
     *
     * If the audio switcher is not in the started state, it logs a message indicating that it is already activated.
     */
    
    override fun activate() {
        // Activation is allowed only from STARTED, so start must be called first.
        if (audioSwitcherState == State.STARTED) {
            // This must run before the mode and mute changes below. Otherwise restoreAudioState
            // would bring back the communication mode instead of the mode the app had before.
            cacheAudioState()
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isMicrophoneMute = false
            setAudioFocus()

            // The receiver is registered before the start device is selected, so a Bluetooth start
            // device gets the SCO connected broadcast that completes its routing. It stays
            // registered only while ACTIVATED, and deactivate unregisters it.
            context.registerReceiver(scoAudioStateReceiver, scoStateIntentFilter)

            // This throws NoSuchElementException when no output device is known.
            val startDevice = getStartOutputDevice()
            selectOutputDevice(startDevice)
            // The state becomes ACTIVATED only after the first selection. Device callbacks that
            // arrive earlier add devices without selecting them.
            audioSwitcherState = State.ACTIVATED
        } else {
            LLog.d(TAG, "AudioSwitcher already activated")
        }
    }

    /**
     * Deactivates the audio switcher functionality.
     *
     * This method restores the audio state to its previous settings and unregisters
     * the SCO audio state receiver. It should be called when
     * the audio switcher are no longer needed.
     *
     * If the audio switcher is not currently activated, this method has no effect.
     */
    
    override fun deactivate() {
        // Calling this from STOPPED or STARTED does nothing.
        if (audioSwitcherState == State.ACTIVATED) {
            restoreAudioState()
            needSwitchToBleHeadsetAfterScoActivates = false

            context.unregisterReceiver(scoAudioStateReceiver)
            audioSwitcherState = State.STARTED
        }
    }

    /**
     * Stops the audio switcher by unregistering the audio device callback.
     *
     * The method performs the following actions based on the current state:
     * - If the audio switcher is already stopped, it logs a message indicating that it is already stopped.
     * - If the audio switcher is started, it unregisters the audio device callback and sets the state to stopped.
     * - If the audio switcher is activated, it first deactivates it, then unregisters the audio device callback and sets the state to stopped.
     */
    
    override fun stop() {
        when (audioSwitcherState) {
            State.STOPPED -> {
                LLog.d(TAG, "AudioSwitcher already stopped")
            }
            State.STARTED -> {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
                audioSwitcherState = State.STOPPED
            }
            State.ACTIVATED -> {
                // deactivate leaves the state at STARTED. The device callback is unregistered
                // next, and the state is then set to STOPPED.
                deactivate()
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
                audioSwitcherState = State.STOPPED
            }
        }
    }

    /**
     * Selects the specified audio output device.
     *
     * The method performs the following actions:
     * - If the device is already selected, it logs a message indicating that the device is already selected.
     * - If the device is not selected, it attempts to set it as the communication device based on the SDK version.
     * - If the device cannot be selected, it logs a message indicating the failure.
     * - Notifies all output device change listeners.
     *
     * @param outputDevice The audio output device to be selected.
     * @throws NullPointerException if `outputDevice` is null.
     */
    override fun selectOutputDevice(outputDevice: AudioOutputDevice) {
        // From Android S on, selectedOutputDevice changes only if the device is already the
        // communication device or setCommunicationDevice accepts it. On failure the previous
        // selection is kept, but listeners are still notified below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (audioManager.communicationDevice?.id == outputDevice.deviceInfo.id) {
                selectedOutputDevice = outputDevice
                LLog.d(TAG, "Device already selected ${outputDevice.deviceInfo.productName}")
            } else if (audioManager.setCommunicationDevice(outputDevice.deviceInfo)) {
                selectedOutputDevice = outputDevice
            } else {
                LLog.d(TAG, "failed to select device ${outputDevice.deviceInfo.productName}")
            }
        } else {
            when (outputDevice) {
                is AudioOutputDevice.Speakerphone -> {
                    needSwitchToBleHeadsetAfterScoActivates = false
                    audioManager.isBluetoothScoOn = false
                    audioManager.stopBluetoothSco()
                    audioManager.isSpeakerphoneOn = true
                    if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    }
                }

                is AudioOutputDevice.Earpiece, is AudioOutputDevice.WiredHeadset -> {
                    needSwitchToBleHeadsetAfterScoActivates = false
                    audioManager.stopBluetoothSco()
                    audioManager.isSpeakerphoneOn = false
                    audioManager.isBluetoothScoOn = false
                    if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    }
                }

                is AudioOutputDevice.BluetoothHeadset -> {
                    if (!bluetoothScoActive) {
                        needSwitchToBleHeadsetAfterScoActivates = true
                        audioManager.startBluetoothSco()
                    } else {
                        audioManager.isSpeakerphoneOn = false
                        audioManager.isBluetoothScoOn = true
                    }
                }
            }

            // Below S the device is recorded as selected at once, even for Bluetooth whose routing
            // waits for SCO to connect.
            selectedOutputDevice = outputDevice
        }
        // Listeners get the live outputDevices list, not a copy.
        outputDeviceChangeListeners.forEach {
            it(outputDevices, selectedOutputDevice)
        }
    }


    /**
     * Returns the currently selected audio output device.
     *
     * @return The currently selected `AudioOutputDevice`, or `null` if none is selected.
     */
    
    override fun selectedOutputDevice(): AudioOutputDevice? = selectedOutputDevice

    /**
     * Returns a list of available audio output devices.
     *
     * @return A list of `AudioOutputDevice` objects representing the available audio devices.
     */
    
    override fun availableAudioOutputDevices(): List<AudioOutputDevice> = outputDevices

    /**
     * Adds the specified audio device to the list of output devices.
     *
     * @param deviceInfo The audio device information to be added.
     */
    private fun considerAddingDeviceToOutputDevices(deviceInfo: AudioDeviceInfo) {
        var changedOutputDevices = false
        when (deviceInfo.type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> { // Handle built-in earpiece
                // Earpiece and wired headset share one slot. An earpiece is added only if neither
                // is present, so a headset found first hides the earpiece.
                val existingEarpiece = outputDevices.find { audioDevice ->
                    audioDevice.name == "Earpiece"
                }
                val existingWiredHeadset = outputDevices.find { audioDevice ->
                    audioDevice.name == "Wired Headset"
                }
                if (existingEarpiece == null && existingWiredHeadset == null) {
                    changedOutputDevices = outputDevices.add(AudioOutputDevice.Earpiece(deviceInfo))
                }
            }

            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> { // Handle built-in speaker
                val existingSpeakerphone = outputDevices.find { audioDevice ->
                    audioDevice.name == "Speakerphone"
                }

                if (existingSpeakerphone == null) {
                    changedOutputDevices = outputDevices.add(AudioOutputDevice.Speakerphone(deviceInfo))
                }
            }

            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            -> { // Handle wired headphones and headset
                val existingEarpiece = outputDevices.find { audioDevice ->
                    audioDevice.name == "Earpiece"
                }
                val existingWiredHeadset = outputDevices.find { audioDevice ->
                    audioDevice.name == "Wired Headset"
                }
                val wiredHeadset = AudioOutputDevice.WiredHeadset(deviceInfo)

                // The headset takes the earpiece's position in the list, so the order seen by
                // listeners stays the same.
                if (existingEarpiece != null && existingWiredHeadset == null) {
                    outputDevices[outputDevices.indexOf(existingEarpiece)] = wiredHeadset
                    changedOutputDevices = true
                    // A device is auto-selected only while ACTIVATED. Devices found in init or
                    // while merely STARTED are listed but not routed to.
                    if (audioSwitcherState == State.ACTIVATED) {
                        selectOutputDevice(wiredHeadset)
                    }
                } else if (existingWiredHeadset == null) {
                    changedOutputDevices = outputDevices.add(wiredHeadset)
                    if (audioSwitcherState == State.ACTIVATED) {
                        selectOutputDevice(wiredHeadset)
                    }
                }
            }

            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            -> { // Handle Bluetooth headset
                LLog.d(TAG, "ble Headset type: ${deviceInfo.type} name: ${deviceInfo.productName}")
                val existingBleHeadset = outputDevices.find { audioDevice ->
                    audioDevice.name == "Bluetooth"
                }
                val bleHeadset = AudioOutputDevice.BluetoothHeadset(deviceInfo)

                // Only one Bluetooth entry is kept, and later Bluetooth devices are ignored while
                // it exists.
                if (existingBleHeadset == null) {
                    changedOutputDevices = outputDevices.add(bleHeadset)
                    if (audioSwitcherState == State.ACTIVATED) {
                        selectOutputDevice(bleHeadset)
                    }
                }
            }
        }

        // When a device was auto-selected above, listeners are called twice: once from
        // selectOutputDevice and again here.
        if (changedOutputDevices) {
            outputDeviceChangeListeners.forEach {
                it(outputDevices, selectedOutputDevice)
            }
        }
    }

    /**
     * Removes the specified audio device from the list of output devices.
     *
     * @param deviceInfo The audio device information to be removed.
     */
    
    private fun considerRemovingDeviceFromOutputDevices(deviceInfo: AudioDeviceInfo) {
        var changedOutputDevices = false
        when (deviceInfo.type) {
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            -> { // Handle wired headphones and headset
                // The earpiece was replaced in outputDevices, so its AudioDeviceInfo is looked up
                // again from the system.
                val deviceList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                val earpieceDevice = deviceList.find {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
                val existingWiredHeadset = outputDevices.find { audioDevice ->
                    audioDevice.name == "Wired Headset"
                }
                // This puts the earpiece back in the headset's slot and, while ACTIVATED, moves
                // routing to the speakerphone if one is listed, not to the earpiece.
                if (earpieceDevice != null && existingWiredHeadset != null) {
                    outputDevices[outputDevices.indexOf(existingWiredHeadset)] = AudioOutputDevice.Earpiece(earpieceDevice)
                    changedOutputDevices = true
                    outputDevices.find { audioOutputDevice ->
                        audioOutputDevice.name == "Speakerphone"
                    }?.takeIf { audioSwitcherState == State.ACTIVATED }?.let {
                        selectOutputDevice(it)
                    }
                } else {
                    // removeIf returns true only if an entry was actually removed. Routing falls
                    // back only in that case, and only while ACTIVATED.
                    changedOutputDevices = outputDevices.removeIf {
                        it.name == "Wired Headset"
                    }
                    if (changedOutputDevices && audioSwitcherState == State.ACTIVATED) {
                        outputDevices.find { audioOutputDevice ->
                            audioOutputDevice.name == "Speakerphone"
                        }?.let {
                            selectOutputDevice(it)
                        }
                    }
                }
            }

            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            -> {
                // Below S the SCO link is stopped explicitly. From S on, routing goes through the
                // communication device instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    audioManager.stopBluetoothSco()
                }

                // Only the entry of this device is removed, compared by id.
                changedOutputDevices = outputDevices.removeIf { it.deviceInfo.id == deviceInfo.id }
                LLog.d(TAG, "ble Headset disconnected")
                // Routing falls back to the speakerphone only while ACTIVATED and when the removed
                // device was the selected one, compared by id.
                if (changedOutputDevices && audioSwitcherState == State.ACTIVATED &&
                    selectedOutputDevice?.deviceInfo?.id == deviceInfo.id) {
                    outputDevices.find { audioOutputDevice ->
                        audioOutputDevice.name == "Speakerphone"
                    }?.let {
                        selectOutputDevice(it)
                    }
                }
            }
        }

        if (changedOutputDevices) {
            outputDeviceChangeListeners.forEach {
                it(outputDevices, selectedOutputDevice)
            }
        }
    }

    /**
     * Caches the current audio state.
     *
     * This method saves the current audio mode, microphone mute status, and speakerphone status
     * to ensure they can be restored later.
     */
    private fun cacheAudioState() {
        // These values are written on each activation and read back in restoreAudioState.
        savedAudioMode = audioManager.mode
        savedIsMicrophoneMuted = audioManager.isMicrophoneMute
        savedSpeakerphoneEnabled = audioManager.isSpeakerphoneOn
    }

    /**
     * Restores the previously cached audio state.
     *
     * This method sets the audio mode, microphone mute status, and speakerphone status
     * back to their cached values. It also abandons audio focus based on the SDK version.
     */
    private fun restoreAudioState() {
        audioManager.mode = savedAudioMode
        audioManager.isMicrophoneMute = savedIsMicrophoneMuted
        // Focus must be abandoned the same way it was requested in setAudioFocus: through the
        // request object on O and later, through the listener before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }

        // From S on, clearing the communication device undoes the routing. Below S the cached
        // speakerphone state is restored and SCO is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        } else {
            audioManager.isSpeakerphoneOn = savedSpeakerphoneEnabled
            audioManager.stopBluetoothSco()
        }
    }

    /**
     * Requests audio focus based on the SDK version.
     *
     * This method configures audio attributes for voice communication and requests audio focus
     * accordingly, supporting both older and newer Android versions.
     */
    private fun setAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            audioFocusRequest = AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()
            // Safe to unwrap because the request was assigned just above.
            audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN,
            )
        }
    }

    /**
     * Retrieves the starting audio output device from the available output devices.
     *
     * This method iterates through the list of output devices and picks:
     * 1. The last Bluetooth or wired headset in the list, if there is one.
     * 2. Otherwise the first speakerphone in the list.
     *
     * If no such device is found, the first available output device is returned as a fallback.
     *
     * @return The starting audio output device, or the first output device if none are prioritized.
     * @throws NoSuchElementException if no output devices are available.
     */
    private fun getStartOutputDevice(): AudioOutputDevice {
        // Headsets win, the last one in list order. A speakerphone counts only if no headset came
        // before it, and a later headset still replaces it. Example: [Earpiece, Speakerphone,
        // Bluetooth] gives Bluetooth, [Earpiece, Speakerphone] gives Speakerphone, [Earpiece]
        // gives Earpiece, and an empty list throws.
        var startDevice: AudioOutputDevice? = null
        outputDevices.forEach {
            when (it) {
                is AudioOutputDevice.BluetoothHeadset -> startDevice = it
                is AudioOutputDevice.WiredHeadset -> startDevice = it
                is AudioOutputDevice.Speakerphone -> if (startDevice == null) startDevice = it
                else -> {}
            }
        }
        return startDevice ?: outputDevices.first()
    }
}
