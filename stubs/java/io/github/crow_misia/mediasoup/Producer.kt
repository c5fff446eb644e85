// Stand-in for libmediasoup-android's Producer: a local track being sent. pause/resume switch the
// track; an audio producer's stats give the microphone level (RMS / 32768) read through AudioRecord.
package io.github.crow_misia.mediasoup

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.MediaStreamTrack
import kotlin.math.sqrt

class Producer internal constructor(
    transport: Transport,
    private val listener: Listener,
    val id: String,
    val kind: String,
    val track: MediaStreamTrack,
    val appData: String?,
) {
    interface Listener {
        fun onTransportClose(producer: Producer)
    }

    private val handle = MediaHandle(transport, track, { listener.onTransportClose(this) }, ::stopRecorder)
    val paused get() = handle.paused
    val closed get() = handle.closed

    fun pause() = handle.pause()

    fun resume() = handle.resume()

    fun close() = handle.close()

    private var recorder: AudioRecord? = null
    private var samples = ShortArray(0)

    /** JSON array; audio: the "media-source" entry with "audioLevel" (0 while paused or closed). */
    val stats: String
        get() = JSONArray().put(
            if (kind == MediaStreamTrack.AUDIO_TRACK_KIND) {
                JSONObject().put("type", "media-source").put("kind", kind).put("audioLevel", audioLevel())
            } else {
                JSONObject().put("type", "outbound-rtp").put("kind", kind)
            }
        ).toString()

    /** Reads what the microphone has buffered since the last call, without waiting. */
    @Synchronized
    private fun audioLevel(): Double {
        if (paused || closed) return 0.0
        val record = recorder ?: startRecorder() ?: return 0.0
        val count = record.read(samples, 0, samples.size, AudioRecord.READ_NON_BLOCKING)
        if (count <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until count) sum += samples[i].toDouble() * samples[i]
        return minOf(1.0, sqrt(sum / count) / 32768)
    }

    /** A recorder that can't be made or started (no permission, no microphone) gives null. */
    private fun startRecorder(): AudioRecord? {
        val minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (minBytes <= 0) return null
        val bytes = maxOf(minBytes, SAMPLE_RATE / 10 * 2)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bytes)
        } catch (e: Exception) {
            return null
        }
        try {
            if (record.state == AudioRecord.STATE_INITIALIZED) record.startRecording()
        } catch (e: Exception) {
            // left not recording; released below
        }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            return null
        }
        samples = ShortArray(bytes / 2)
        recorder = record
        return record
    }

    @Synchronized
    private fun stopRecorder() {
        recorder?.run {
            stop()
            release()
        }
        recorder = null
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
