// Stand-in for WebRTC's VideoProcessor: sits between a capturer and its VideoSource; the frames it
// passes on go to the sink it is given.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
    /** The sink that leads on to the source's tracks; null when the processor is removed. */
    void setSink(VideoSink sink);
}
