// Stand-in for WebRTC's EglRenderer: draws nothing. Like the real one it renders only while it is
// initialized and has an EGL surface, and tells nobody of frames; it counts the frames it would
// have drawn and keeps the last of them readable.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class EglRenderer implements VideoSink {
    private final String name;
    private boolean initialized;
    private SurfaceTexture surface;
    private int framesRendered;
    private VideoFrame lastFrame;

    public EglRenderer(String name) {
        this.name = name;
    }

    public synchronized void init(EglBase.Context sharedContext, int[] configAttributes,
            RendererCommon.GlDrawer drawer) {
        if (initialized) {
            throw new IllegalStateException(name + ": already initialized");
        }
        initialized = true;
    }

    public synchronized void createEglSurface(SurfaceTexture surfaceTexture) {
        surface = surfaceTexture;
    }

    /** Frames given after this are dropped until a new surface is created. */
    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (this) {
            surface = null;
        }
        completionCallback.run();
    }

    /** Safe to call more than once; frames given after release are dropped. */
    public synchronized void release() {
        initialized = false;
        surface = null;
        clearImage();
    }

    /** The real renderer crops what it draws to this ratio; nothing is drawn here. */
    public void setLayoutAspectRatio(float layoutAspectRatio) {
    }

    /** Every frame is rendered already: this stand-in never reduces the rate. */
    public void disableFpsReduction() {
    }

    /** Drops the last frame, as if the surface were cleared. */
    public synchronized void clearImage() {
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized || surface == null) {
            return;
        }
        frame.retain();
        clearImage();
        lastFrame = frame;
        framesRendered++;
    }

    /** Frames rendered: given while initialized and with a surface. */
    public synchronized int getFramesRendered() {
        return framesRendered;
    }

    /** The last rendered frame, or null; the renderer holds it until the next frame or a clear. */
    public synchronized VideoFrame getLastFrame() {
        return lastFrame;
    }
}
