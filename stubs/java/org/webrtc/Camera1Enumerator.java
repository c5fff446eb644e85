// Stand-in for WebRTC's Camera1Enumerator: enumerates the stand-in device's cameras (see
// CameraCapturer).
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {
    }

    @Override
    public String[] getDeviceNames() {
        // These are fixed as "0" and "1", not WebRTC's Camera1 names made of index, facing and
        // orientation.
        return CameraCapturer.deviceNames();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.isFrontFacing(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return CameraCapturer.isBackFacing(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, eventsHandler);
    }
}
