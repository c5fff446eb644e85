// Stand-in for WebRTC's JavaI420Buffer: I420 planes in ByteBuffers, reference counted; the release
// callback runs on the last release.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
            int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    /** Wraps existing planes; releaseCallback (may be null) runs when the last reference goes. */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY,
            ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        // Unlike WebRTC, whose wrap also rejects non-direct buffers and planes too small for their
        // stride and height, this stub checks only for null and keeps the given buffers without
        // slicing them.
        if (dataY == null || dataU == null || dataV == null) {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV,
                releaseCallback);
    }

    /** A new buffer with tightly packed planes (chroma planes half size, rounded up). */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int sizeY = width * height;
        int sizeUV = chromaWidth * chromaHeight;
        // WebRTC allocates these planes in native memory and frees them on the last release; here
        // the direct buffer has no release callback.
        ByteBuffer planes = ByteBuffer.allocateDirect(sizeY + 2 * sizeUV);
        return new JavaI420Buffer(width, height,
                planes.slice(0, sizeY), width,
                planes.slice(sizeY, sizeUV), chromaWidth,
                planes.slice(sizeY + sizeUV, sizeUV), chromaWidth,
                null);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    // Each getter gives its own view, so a reader moving its position does not move others'.
    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        int left = refCount.decrementAndGet();
        if (left < 0) {
            throw new IllegalStateException("JavaI420Buffer released more often than retained");
        }
        if (left == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
