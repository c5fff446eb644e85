// Stand-in for WebRTC's MediaConstraints: an empty holder, the stand-in sources take no constraints.
package org.webrtc;

public class MediaConstraints {
}
