// Stand-in for ML Kit's SelfieSegmenterOptions. The detector mode is kept but does not change the
// stand-in Segmenter's rule: every image is segmented on its own.
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
    public static final int STREAM_MODE = 1;

    final int detectorMode;

    private SelfieSegmenterOptions(int detectorMode) {
        this.detectorMode = detectorMode;
    }

    public static class Builder {
        private int detectorMode = STREAM_MODE;

        public Builder setDetectorMode(int mode) {
            detectorMode = mode;
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions(detectorMode);
        }
    }
}
