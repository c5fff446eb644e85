// Stand-in for ML Kit's FaceDetector. No model: a face is a region of skin-tone pixels.
// Rule: the image is sampled on a grid of about 48 cells along its shorter side; a sample is skin
// when R > 95, G > 40, B > 20, max(R,G,B) - min(R,G,B) > 15, |R - G| > 15, R > G and R > B (a
// plain RGB skin-colour rule). Every 4-connected group of skin samples that covers at least 3% of
// the grid is one Face. The work is done inside process(); the returned Task is already complete.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static final int GRID_CELLS = 48;
    private static final double MIN_REGION_SHARE = 0.03;

    private boolean closed;

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("FaceDetector is closed"));
        }
        try {
            return Tasks.forResult(detect(image.getBitmapInternal()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
        closed = true;
    }

    private static List<Face> detect(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int step = Math.max(1, Math.min(w, h) / GRID_CELLS);
        int cols = (w + step - 1) / step;
        int rows = (h + step - 1) / step;
        boolean[] skin = new boolean[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                skin[r * cols + c] = isSkin(bitmap.getPixel(c * step, r * step));
            }
        }

        List<Face> faces = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) continue;
            // Flood fill; visited samples are cleared.
            int size = 0;
            skin[start] = false;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cell = queue.poll();
                size++;
                int r = cell / cols;
                int c = cell % cols;
                if (c > 0) visit(skin, queue, cell - 1);
                if (c < cols - 1) visit(skin, queue, cell + 1);
                if (r > 0) visit(skin, queue, cell - cols);
                if (r < rows - 1) visit(skin, queue, cell + cols);
            }
            if (size >= MIN_REGION_SHARE * skin.length) {
                faces.add(new Face());
            }
        }
        return faces;
    }

    private static void visit(boolean[] skin, ArrayDeque<Integer> queue, int cell) {
        if (skin[cell]) {
            skin[cell] = false;
            queue.add(cell);
        }
    }

    private static boolean isSkin(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }
}
