// Stand-in for WebRTC's PeerConnectionFactory: makes the Java stand-in sources and tracks.
package org.webrtc;

public class PeerConnectionFactory {
    private volatile boolean disposed;

    public PeerConnectionFactory() {
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource();
    }

    /**
     * Unlike WebRTC, the id is ignored and tracks carry none, as are isScreencast and the audio
     * source.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        VideoTrack track = new VideoTrack();
        source.addTrack(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack();
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
