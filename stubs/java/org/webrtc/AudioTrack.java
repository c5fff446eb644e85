// Stand-in for WebRTC's AudioTrack: no audio passes through it; it keeps its playout volume.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
