// Stand-in for WebRTC's AudioSource: carries no audio, so disposing it has nothing to free.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
