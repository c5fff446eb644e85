// Stand-in for WebRTC's RendererCommon: scaling types, renderer events, the drawer a renderer takes,
// and the measuring of a video view from its frame size.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /** Draws frames with GL; nothing is drawn on this JVM, so it has no members here. */
    public interface GlDrawer {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_BALANCED }

    /** BALANCED fills the view while at least this fraction of the frame stays visible, else fits. */
    private static final float BALANCED_MIN_VISIBLE_FRACTION = 0.75f;

    /** Measures a view from its measure specs, the frame size and the scaling types. */
    public static class VideoLayoutMeasure {
        private ScalingType scalingTypeMatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;
        private ScalingType scalingTypeMismatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            setScalingType(scalingType, scalingType);
        }

        /** The first applies when frame and view are both landscape or both portrait. */
        public void setScalingType(ScalingType scalingTypeMatchOrientation,
                ScalingType scalingTypeMismatchOrientation) {
            this.scalingTypeMatchOrientation = scalingTypeMatchOrientation;
            this.scalingTypeMismatchOrientation = scalingTypeMismatchOrientation;
        }

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            // Without a bound (UNSPECIFIED) the view may take the frame's own size.
            int maxWidth = View.getDefaultSize(frameWidth, widthSpec);
            int maxHeight = View.getDefaultSize(frameHeight, heightSpec);
            if (frameWidth <= 0 || frameHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
                return new Point(maxWidth, maxHeight);
            }
            float frameAspect = frameWidth / (float) frameHeight;
            float viewAspect = maxWidth / (float) maxHeight;
            ScalingType scalingType = (frameAspect > 1f) == (viewAspect > 1f)
                    ? scalingTypeMatchOrientation : scalingTypeMismatchOrientation;
            Point size = displaySize(scalingType, frameAspect, viewAspect, maxWidth, maxHeight);
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                size.x = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                size.y = maxHeight;
            }
            return size;
        }
    }

    private static Point displaySize(ScalingType scalingType, float frameAspect, float viewAspect,
            int maxWidth, int maxHeight) {
        float visibleWhenFilled = Math.min(frameAspect, viewAspect) / Math.max(frameAspect, viewAspect);
        boolean fill = scalingType == ScalingType.SCALE_ASPECT_BALANCED
                && visibleWhenFilled >= BALANCED_MIN_VISIBLE_FRACTION;
        if (fill) {
            return new Point(maxWidth, maxHeight);
        }
        if (frameAspect > viewAspect) {
            return new Point(maxWidth, Math.round(maxWidth / frameAspect));
        }
        return new Point(Math.round(maxHeight * frameAspect), maxHeight);
    }
}
