/*
 * Measures who is speaking in a call and whether the local user talks while muted. Creating the
 * class starts a daemon thread that, each interval, reads audioLevel from the stats JSON of
 * unpaused audio consumers and of the mic producer. It then writes the resulting speaker list to
 * roomState.roomActiveSpeakers. checkSpeakWithOffMic opens the microphone directly and polls its
 * loudness on another thread while roomState.needNotifyLocalUserAboutSpeakWithOffMicro stays true.
 * When the loudness passes the trigger, it posts one notification and clears that flag, which ends
 * the loop.
 */
package world.edgecenter.edgeconf.videocalls.utils

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.app.ActivityCompat
import org.json.JSONArray
import kotlin.concurrent.thread
import kotlin.math.log10
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.model.Speaker
import world.edgecenter.edgeconf.videocalls.model.TrackSource
import world.edgecenter.edgeconf.videocalls.network.MediaTrackKind
import world.edgecenter.edgeconf.videocalls.state.RoomState

class AudioVolumeAnalyser(private val roomState: RoomState) {

    private var updateFrequencyMillis: Int = defaultUpdateFrequencyMillis

    /**
     * The platform's minimum buffer size for 44100 Hz mono 16-bit input. It is used both for the
     * recorder and for the length of the sample array.
     */
    private val bufferSize =
        AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)

    init {
        // The thread is a daemon and loops for the life of the process. A pass runs only after
        // more than updateFrequencyMillis (1000 ms) has passed since the last one.
        thread(isDaemon = true, name = "audio volume analyser") {
            var startTime = System.currentTimeMillis()

            while (true) {
                if (System.currentTimeMillis() - startTime > updateFrequencyMillis) {

                    val activeSpeakers: ArrayList<Speaker> = ArrayList()

                    // Only audio consumers that are paused neither locally nor remotely are
                    // checked.
                    roomState.consumers.value?.consumers?.filter {
                        it.mediaTrackKind == MediaTrackKind.AUDIO.value && !it.isLocallyPaused && !it.isRemotelyPaused
                    }?.forEach { consumerWrapper ->

                        val statsArray = JSONArray(consumerWrapper.consumer.stats)
                        // optDouble gives NaN for a missing key. The first stats entry whose level
                        // is above 0.003 adds one Speaker for the consumer's user, and the break
                        // keeps it to one per consumer. For example, 0.01 counts and 0.001 does
                        // not.
                        for (index in 0 until statsArray.length()) {
                            val statsObj = statsArray.optJSONObject(index) ?: continue
                            val audioLevel = statsObj.optDouble(audioLevelKey)
                            if (!audioLevel.isNaN() && audioLevel > minAudioLevelTrigger) {
                                activeSpeakers.add(
                                    Speaker(
                                        consumerWrapper.userId,
                                        audioLevel
                                    )
                                )
                                break
                            }
                        }
                    }

                    // If there is no local user info, return@let skips the mic check for this
                    // pass.
                    roomState.producers.value?.filter(TrackSource.MIC)?.let { micPW ->
                        val localUserId = ECSession.localUserInfo?.id ?: return@let
                        val statsArray = JSONArray(micPW.producer.stats)
                        var audioLevel = 0.0
                        // Takes the first stats entry that has a numeric audioLevel. With no
                        // entries the level stays 0.0, and a NaN result fails the comparison
                        // below, so no Speaker is added.
                        for (index in 0 until statsArray.length()) {
                            val statsObj = statsArray.optJSONObject(index)
                            if (statsObj != null) {
                                audioLevel = statsObj.optDouble(audioLevelKey)
                                if (!audioLevel.isNaN()) {
                                    break
                                }
                            }
                        }
                        if (audioLevel > minAudioLevelTrigger && !micPW.producer.paused && !micPW.producer.closed) {
                            activeSpeakers.add(
                                Speaker(
                                    localUserId,
                                    audioLevel
                                )
                            )
                        }
                    }

                    // The list is replaced on every pass, so a user who goes quiet drops out on
                    // the next pass. If nobody is above the trigger, the list is empty.
                    roomState.roomActiveSpeakers = activeSpeakers

                    startTime = System.currentTimeMillis()
                }
            }
        }
    }

    private var audioRecord: AudioRecord? = null

    /**
     * Without the record permission the call returns without recording or notifying.
     */
    fun checkSpeakWithOffMic() {
        if (ActivityCompat.checkSelfPermission(ECSession.appContext, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // A recorder still open from an earlier call is let go before it is replaced.
        audioRecord?.release()
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            bufferSize
        )

        // If the recorder failed to initialize, no thread is started.
        if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {

            audioRecord!!.startRecording()
            // Kept in a local so the thread releases this recorder even if the field has since
            // changed.
            val recorder = audioRecord

            thread {
                val buffer = ShortArray(bufferSize)

                var startTime = System.currentTimeMillis()

                // The loop ends when the flag becomes false, whether this thread clears it or
                // other code does.
                while (roomState.needNotifyLocalUserAboutSpeakWithOffMicro) {
                    if (System.currentTimeMillis() - startTime > updateFrequencyMillis) {

                        // A null recorder counts as 0 samples read, so that round is skipped.
                        val bytesRead = audioRecord?.read(buffer, 0, bufferSize) ?: 0
                        if (bytesRead > 0) {
                            // Mean square of the samples, expressed in decibels
                            var sum = 0.0
                            for (i in 0 until bytesRead) {
                                sum += buffer[i] * buffer[i]
                            }
                            val meanSquare = sum / bytesRead
                            // For example, samples of amplitude 1000 give a mean square of 1e6,
                            // which is 60 dB and above the 50 trigger. An amplitude of 300 gives
                            // about 49.5 dB, which is below it.
                            val volume =  10 * log10(meanSquare)
                            if (volume > minAudioRecordVolumeTrigger) {
                                roomState.addNotify("Вас не слышно, включите микрофон")
                                // Clearing the flag means each call posts at most one
                                // notification.
                                roomState.needNotifyLocalUserAboutSpeakWithOffMicro = false
                                audioRecord?.stop()
                                audioRecord?.release()
                                audioRecord = null
                            }
                        }
                        startTime = System.currentTimeMillis()
                    }
                }
                // However the loop ends, its recorder is let go.
                recorder?.release()
            }
        }
    }

    companion object {
        private const val defaultUpdateFrequencyMillis = 1000
        private const val audioLevelKey = "audioLevel"
        private const val minAudioLevelTrigger = 0.003

        private const val SAMPLE_RATE = 44100
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val minAudioRecordVolumeTrigger = 50.0
    }
}
