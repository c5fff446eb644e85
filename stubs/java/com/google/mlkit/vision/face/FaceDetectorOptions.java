// Stand-in for ML Kit's FaceDetectorOptions. The modes are kept but do not change the stand-in
// FaceDetector's rule.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;

    final int performanceMode;
    final int contourMode;
    final int classificationMode;

    private FaceDetectorOptions(int performanceMode, int contourMode, int classificationMode) {
        this.performanceMode = performanceMode;
        this.contourMode = contourMode;
        this.classificationMode = classificationMode;
    }

    public static class Builder {
        private int performanceMode;
        private int contourMode;
        private int classificationMode;

        public Builder setPerformanceMode(int mode) {
            performanceMode = mode;
            return this;
        }

        public Builder setContourMode(int mode) {
            contourMode = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            classificationMode = mode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(performanceMode, contourMode, classificationMode);
        }
    }
}
