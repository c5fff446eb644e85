// Stand-in for WebRTC's Camera2Enumerator: enumerates the stand-in device's cameras, as
// Camera1Enumerator does (see CameraCapturer).
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
    }

    /** The camera2 API exists from Android 5.0 (API 21). */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
