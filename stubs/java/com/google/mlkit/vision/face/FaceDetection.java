// Stand-in for ML Kit's FaceDetection: hands out the stand-in FaceDetector (the options do not
// change its rule).
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
