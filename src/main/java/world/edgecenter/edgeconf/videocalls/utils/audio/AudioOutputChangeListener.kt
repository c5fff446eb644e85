package world.edgecenter.edgeconf.videocalls.utils.audio

/**
* Used for [AudioSwitcher.addAudioOutputChangeListener] [AudioSwitcher.removeAudioOutputChangeListener]
*/
typealias AudioOutputChangeListener = (availableAudioOutputDevices: List<AudioOutputDevice>, audioOutputDevice: AudioOutputDevice?) -> Unit
