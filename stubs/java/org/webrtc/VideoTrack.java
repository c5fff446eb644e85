// Stand-in for WebRTC's VideoTrack: frames handed to the track go to every added sink while the
// track is enabled.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /**
     * Entry for frames: the VideoSource this track was made over calls it for every frame, and a
     * caller without a source (e.g. a test feeding a received track) may call it too.
     */
    public void onFrame(VideoFrame frame) {
        if (!isLive()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
