// Stand-in for WebRTC's EglRenderer: draws nothing. It counts the frames it is given, keeps the
// last rendered one readable, and tells its RendererEvents of the first frame and of resolution
// changes.
package org.webrtc;

public class EglRenderer implements VideoSink {
    private final String name;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long minRenderPeriodNs;
    private long lastRenderTimeNs;
    private int framesReceived;
    private int framesRendered;
    private VideoFrame lastFrame;

    public EglRenderer(String name) {
        this.name = name;
    }

    public synchronized void init(EglBase.Context sharedContext,
            RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException(name + ": already initialized");
        }
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    /** Safe to call more than once; frames given after release are dropped. */
    public synchronized void release() {
        initialized = false;
        rendererEvents = null;
        clearImage();
    }

    /** Renders at most fps frames a second; the rest are dropped. */
    public synchronized void setFpsReduction(float fps) {
        minRenderPeriodNs = fps <= 0 ? Long.MAX_VALUE : (long) (1_000_000_000L / fps);
    }

    public synchronized void disableFpsReduction() {
        minRenderPeriodNs = 0;
    }

    /** Drops the last frame, as if the surface were cleared. */
    public synchronized void clearImage() {
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean resolutionChanged;
        boolean first;
        int width;
        int height;
        int rotation;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            framesReceived++;
            long now = System.nanoTime();
            if (framesRendered > 0 && now - lastRenderTimeNs < minRenderPeriodNs) {
                return;
            }
            lastRenderTimeNs = now;
            frame.retain();
            clearImage();
            lastFrame = frame;
            framesRendered++;

            width = frame.getBuffer().getWidth();
            height = frame.getBuffer().getHeight();
            rotation = frame.getRotation();
            resolutionChanged = !firstFrameRendered || width != frameWidth || height != frameHeight
                    || rotation != frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            events = rendererEvents;
        }
        if (events != null) {
            if (resolutionChanged) {
                events.onFrameResolutionChanged(width, height, rotation);
            }
            if (first) {
                events.onFirstFrameRendered();
            }
        }
    }

    /** Frames given while initialized, dropped ones included. */
    public synchronized int getFramesReceived() {
        return framesReceived;
    }

    /** Frames rendered (not dropped by the fps reduction). */
    public synchronized int getFramesRendered() {
        return framesRendered;
    }

    /** The last rendered frame, or null; the renderer holds it until the next frame or a clear. */
    public synchronized VideoFrame getLastFrame() {
        return lastFrame;
    }
}
