// Stand-in for WebRTC's GlRectDrawer: no GL on this JVM, so it draws nothing.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
}
