// Stand-in for WebRTC's SurfaceTextureHelper: only the type of VideoCapturer.initialize's first
// parameter; the stand-in capturers need no texture and take null.
package org.webrtc;

public final class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }
}
