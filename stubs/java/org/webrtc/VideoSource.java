// Stand-in for WebRTC's VideoSource: takes captured frames through its CapturerObserver and hands
// them to the tracks made over it, through the VideoProcessor when one is set.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final VideoSink trackSink = this::deliver;
    private volatile VideoProcessor videoProcessor;
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onFrameCaptured(frame);
            } else {
                deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    /** Frames go through the processor, whose sink leads on to the tracks; null removes it. */
    public synchronized void setVideoProcessor(VideoProcessor newProcessor) {
        // WebRTC's VideoSource also sends the old processor onCapturerStopped and the new one
        // onCapturerStarted(true) while a capture runs; this stub keeps no running state, so a
        // processor set mid-capture hears of no start.
        VideoProcessor old = videoProcessor;
        if (old != null) {
            old.setSink(null);
        }
        videoProcessor = newProcessor;
        if (newProcessor != null) {
            newProcessor.setSink(trackSink);
        }
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        setVideoProcessor(null);
        disposed = true;
        tracks.clear();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    private void deliver(VideoFrame frame) {
        if (disposed) {
            return;
        }
        for (VideoTrack track : tracks) {
            track.onFrame(frame);
        }
    }
}
