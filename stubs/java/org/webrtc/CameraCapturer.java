// Stand-in for the device cameras behind WebRTC's Camera1/Camera2 capturers: the device has two
// cameras, "0" facing back and "1" facing front. A started capturer draws I420 frames of the asked
// size (a moving gradient, tinted per camera) at the asked rate on its own thread and hands them to
// its CapturerObserver until stopped.
package org.webrtc;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

class CameraCapturer implements CameraVideoCapturer {
    private static final String BACK_CAMERA = "0";
    private static final String FRONT_CAMERA = "1";

    static String[] deviceNames() {
        return new String[] {BACK_CAMERA, FRONT_CAMERA};
    }

    static boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }

    static boolean isBackFacing(String deviceName) {
        return BACK_CAMERA.equals(deviceName);
    }

    private final CameraEventsHandler eventsHandler;
    private volatile String cameraName;
    private CapturerObserver capturerObserver;
    private Thread captureThread;
    private volatile boolean capturing;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(deviceNames()).contains(cameraName)) {
            throw new IllegalArgumentException("No such camera: " + cameraName);
        }
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
            Context applicationContext, CapturerObserver capturerObserver) {
        // The SurfaceTextureHelper is ignored because frames are drawn as I420 buffers in memory,
        // whereas WebRTC's Camera2 capturer delivers texture frames through that helper.
        this.capturerObserver = capturerObserver;
    }

    /** Does nothing while already capturing. */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capturerObserver == null) {
            throw new IllegalStateException("CameraCapturer must be initialized before startCapture");
        }
        if (width <= 0 || height <= 0 || framerate <= 0) {
            throw new IllegalArgumentException(
                    "Bad capture format " + width + "x" + height + "@" + framerate);
        }
        if (capturing) {
            return;
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        capturing = true;
        CapturerObserver observer = capturerObserver;
        observer.onCapturerStarted(true);
        captureThread = new Thread(() -> capture(observer, width, height, framerate),
                "CameraCapturer-" + cameraName);
        captureThread.setDaemon(true);
        captureThread.start();
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        Thread thread = captureThread;
        captureThread = null;
        LockSupport.unpark(thread);
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        capturerObserver.onCapturerStopped();
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        switchCamera(switchEventsHandler, isFrontFacing(cameraName) ? BACK_CAMERA : FRONT_CAMERA);
    }

    /** A running capture goes on with the new camera's frames. */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!Arrays.asList(deviceNames()).contains(cameraName)) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No such camera: " + cameraName);
            }
            return;
        }
        // The switch takes effect at once even when not capturing, whereas WebRTC's CameraCapturer
        // switches on its camera thread and reports an error when the camera is not running.
        this.cameraName = cameraName;
        if (capturing && eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(isFrontFacing(cameraName));
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    private void capture(CapturerObserver observer, int width, int height, int framerate) {
        long periodNs = TimeUnit.SECONDS.toNanos(1) / framerate;
        long nextFrameNs = System.nanoTime();
        for (int frameIndex = 0; capturing; frameIndex++) {
            // Rotation is always 0 here, whereas WebRTC's camera sessions tag each frame with the
            // camera's orientation.
            VideoFrame frame = new VideoFrame(drawFrame(width, height, frameIndex), 0, System.nanoTime());
            observer.onFrameCaptured(frame);
            frame.release();
            if (frameIndex == 0 && eventsHandler != null) {
                eventsHandler.onFirstFrameAvailable();
            }
            nextFrameNs += periodNs;
            long waitNs;
            while (capturing && (waitNs = nextFrameNs - System.nanoTime()) > 0) {
                LockSupport.parkNanos(waitNs);
            }
        }
    }

    /** A diagonal luma gradient that moves with the frame index; chroma tells the cameras apart. */
    private JavaI420Buffer drawFrame(int width, int height, int frameIndex) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer dataY = buffer.getDataY();
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                row[x] = (byte) (x + y + 4 * frameIndex);
            }
            dataY.put(row);
        }
        boolean front = isFrontFacing(cameraName);
        fill(buffer.getDataU(), front ? 64 : 192);
        fill(buffer.getDataV(), front ? 192 : 64);
        return buffer;
    }

    private static void fill(ByteBuffer plane, int value) {
        byte[] bytes = new byte[plane.remaining()];
        Arrays.fill(bytes, (byte) value);
        plane.put(bytes);
    }
}
