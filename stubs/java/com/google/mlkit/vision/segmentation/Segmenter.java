// Stand-in for ML Kit's selfie Segmenter. No model: the background is taken to be what looks like
// the image's border.
// Rule: the border colour is the mean R, G, B of the outermost ring of pixels. A pixel's
// foreground confidence is its RGB (Euclidean) distance to that colour mapped linearly from
// 40 -> 0.0 to 120 -> 1.0, clamped. The work is done inside process(); the returned Task is
// already complete.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Segmenter {
    private static final double BACKGROUND_DISTANCE = 40;
    private static final double FOREGROUND_DISTANCE = 120;

    Segmenter() {
    }

    public Task<SegmentationMask> process(InputImage image) {
        try {
            return Tasks.forResult(segment(image.getBitmapInternal()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private static SegmentationMask segment(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        long r = 0, g = 0, b = 0;
        int n = 0;
        for (int y = 0; y < h; y++) {
            // Whole first and last rows; only the two end pixels of the rows between.
            int xStep = (y == 0 || y == h - 1) ? 1 : Math.max(1, w - 1);
            for (int x = 0; x < w; x += xStep) {
                int p = pixels[y * w + x];
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
                n++;
            }
        }
        double br = (double) r / n, bg = (double) g / n, bb = (double) b / n;

        ByteBuffer mask = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (int p : pixels) {
            double dr = ((p >> 16) & 0xff) - br;
            double dg = ((p >> 8) & 0xff) - bg;
            double db = (p & 0xff) - bb;
            double distance = Math.sqrt(dr * dr + dg * dg + db * db);
            double confidence = (distance - BACKGROUND_DISTANCE) / (FOREGROUND_DISTANCE - BACKGROUND_DISTANCE);
            mask.putFloat((float) Math.max(0, Math.min(1, confidence)));
        }
        mask.rewind();
        return new SegmentationMask(mask, w, h);
    }
}
