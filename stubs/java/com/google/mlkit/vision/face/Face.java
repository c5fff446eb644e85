// Stand-in for ML Kit's Face: one face found by the stand-in FaceDetector. Callers only count them.
package com.google.mlkit.vision.face;

public class Face {
    Face() {
    }
}
