// Stand-in for WebRTC's Camera2Enumerator: enumerates the stand-in device's cameras (see
// CameraCapturer).
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    /** The camera2 API exists from Android 5.0 (API 21). */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public String[] getDeviceNames() {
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
