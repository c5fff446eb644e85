// Stand-in for WebRTC's Logging: only the severity levels callers pass on.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private Logging() {
    }
}
