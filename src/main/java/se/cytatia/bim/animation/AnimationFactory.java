/*
 * Flips a ViewAnimator to its next child as a card turn: the outgoing child turns from 0 to 90
 * degrees, then the incoming one turns from -90 to 0, each over HALF_TURN_MILLIS. TurnAnimation
 * does the rotation for each frame about the view's vertical centre line.
 */
package se.cytatia.bim.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Turns a ViewAnimator over like a card: the shown child turns away around the vertical axis, then
 * the next child turns in.
 */
public class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT
    }

    private static final long HALF_TURN_MILLIS = 250;

    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        final Animation out = new TurnAnimation(0, 90);
        out.setDuration(HALF_TURN_MILLIS);
        final Animation in = new TurnAnimation(-90, 0);
        in.setDuration(HALF_TURN_MILLIS);
        // The in-turn waits for the out-turn to end, so the swap happens while both views are
        // edge-on at 90 degrees, and the whole flip takes 500 ms.
        in.setStartOffset(HALF_TURN_MILLIS);
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }

    /** Turns a view around its vertical centre line from one angle to another. */
    private static class TurnAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final Camera camera = new Camera();
        private float centerX;
        private float centerY;

        TurnAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final Matrix matrix = t.getMatrix();
            camera.save();
            // The angle moves linearly between the two ends, e.g. halfway through the out-turn
            // gives 0 + 90 * 0.5 = 45 degrees.
            camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
            camera.getMatrix(matrix);
            camera.restore();
            // The centre is moved to the origin before the rotation and back after it, so the view
            // turns about its middle instead of its top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
