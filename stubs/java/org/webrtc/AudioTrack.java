// Stand-in for WebRTC's AudioTrack: no audio passes through it.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }
}
