// Stand-in for WebRTC's MediaStreamTrack: kind and the enabled flag of a track, kept in Java instead
// of the native track.
package org.webrtc;

public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private volatile boolean enabled = true;
    private volatile boolean disposed;

    public abstract String kind();

    public boolean enabled() {
        checkNotDisposed();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkNotDisposed();
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    /** True while frames may pass: enabled and not disposed. */
    boolean isLive() {
        return enabled && !disposed;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
