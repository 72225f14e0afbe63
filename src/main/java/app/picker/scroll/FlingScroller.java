/*
 * Works out where a scroll or fling ends and how long it lasts. Static blocks run once per class
 * load: one fills two 101-entry spline tables, another sets the deceleration exponent. startScroll
 * records a fixed-duration move. fling turns a velocity into a duration and a distance by
 * logarithmic decay, then clamps the end point into the given bounds. When flywheel is on and a
 * move is still running, fling first folds the running velocity into the new one. All state lives
 * in public fields that these two methods overwrite.
 */
package app.picker.scroll;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {

    /* Internal classes. */

    public static class ViscousFluidInterpolator implements Interpolator {

        private static final float VISCOUS_FLUID_SCALE = 8.0f;
        public static final float VISCOUS_FLUID_NORMALIZE;
        public static final float VISCOUS_FLUID_OFFSET;
        /**
         * Piecewise curve over the input scaled by 8. Below 1 it is x - (1 - e^-x), a slow start.
         * From 1 on it rises exponentially toward 1, starting at 0.36787945, which equals the
         * first piece's value at x = 1, so the two pieces meet.
         */
        public static float viscousFluid(float x) {
            x *= VISCOUS_FLUID_SCALE;
            if (x < 1.0f) {
                x -= (1.0f - (float)Math.exp(-x));
            } else {
                float start = 0.36787945f;
                x = 1.0f - (float)Math.exp(1.0f - x);
                x = start + (1.0f - start) * x;
            }
            return x;
        }
        static {
            // NORMALIZE scales viscousFluid(1) to 1. OFFSET is whatever float rounding leaves
            // between that product and 1, so the interpolation ends at 1.
            VISCOUS_FLUID_NORMALIZE = 1.0f / viscousFluid(1.0f);
            VISCOUS_FLUID_OFFSET = 1.0f - VISCOUS_FLUID_NORMALIZE * viscousFluid(1.0f);
        }

        public float getInterpolation(float input) {
            final float interpolated = VISCOUS_FLUID_NORMALIZE * viscousFluid(input);
            // Only positive results get the offset, so input 0 still maps to 0.
            if (interpolated > 0) {
                return interpolated + VISCOUS_FLUID_OFFSET;
            }
            return interpolated;
        }

    }

    public static float decelerationRatio;
    static {
        // Exponent shared by fling's duration and distance formulas. It comes to about 2.358, so
        // decelerationRatio - 1 is about 1.358.
        decelerationRatio = (float)(Math.log(0.78) / Math.log(0.9));
    }

    /* Divisor for the elapsed milliseconds when estimating the velocity left from a running scroll. */
    private static final int DECELERATION_RATE = 2000;

    /* Values stored in {@link #mode}: set by {@link #startScroll} and {@link #fling} respectively. */
    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;
    public static final float[] splinePositions;
    public static final float[] splineVelocities;

    static {
        // Each table maps i/100 to a value on a cubic curve; 101 entries so that index 100 covers
        // alpha = 1.
        splinePositions  = new float[101];
        splineVelocities = new float[101];

        // The lower bounds carry across iterations: alpha only grows and both curves rise
        // monotonically, so the previous solution bounds the next one from below and shortens each
        // bisection.
        float x_min = 0.0f;
        float y_min = 0.0f;
        for (int i = 0; i < 100; i++) {
            float alpha = (float) i / 100;

            float x_max = 1.0f;
            float x, tx, coef;
            // Bisects for the parameter x at which the cubic Bezier with control values 0.175 and
            // 0.35 reaches alpha within 1e-5, then stores the curve with control values 0.5 and 1
            // at that x. The second loop does the reverse.
            while (true) {
                x = x_min + (x_max - x_min) / 2.0f;
                coef = 3.0f * x * (1.0f - x);
                tx = coef * ((1.0f - x) * 0.175f + x * 0.35000002f) + x * x * x;
                if (Math.abs(tx - alpha) < 1E-5) break;
                if (tx > alpha) x_max = x;
                else x_min = x;
            }
            splinePositions[i] = coef * (0.5f * (1.0f - x) + x) + x * x * x;

            float y_max = 1.0f;
            float y, dy;
            while (true) {
                y = y_min + (y_max - y_min) / 2.0f;
                coef = 3.0f * y * (1.0f - y);
                dy = coef * ((1.0f - y) * 0.5f + y) + y * y * y;
                if (Math.abs(dy - alpha) < 1E-5) break;
                if (dy > alpha) y_max = y;
                else y_min = y;
            }
            splineVelocities[i] = coef * ((1.0f - y) * 0.175f + y * 0.35000002f) + y * y * y;
        }
        // The loops stop at i = 99, so the endpoint of both tables is set to 1 directly.
        splineVelocities[100] = splinePositions[100] = 1.0f;
    }

    public int mode;
    public int currentX;
    public int currentY;
    public int finalX;
    public int finalY;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int startX;
    public int startY;
    /**
     * Milliseconds; fling derives it from the velocity.
     */
    public int duration;

    public long startTime;
    public float totalDistance;
    public float durationReciprocal;

    public float deltaX;
    public float deltaY;
    public float currentVelocity;
    public boolean finished;


    public final Interpolator  interpolator;

    /* Whether a new fling adds the velocity of a fling still running in the same direction. */
    public boolean flywheel;

    /* Scroll friction from ViewConfiguration. */
    public float flingFriction;

    /* Screen density in dots per inch. */
    public final float physicalCoeff;
    public float splineDeceleration;
    public float deceleration;

    public int flingDistance;

    /**
     * Friction and both decelerations are fixed here from the screen density and the default
     * scroll friction. A null interpolator falls back to ViscousFluidInterpolator.
     */
    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        flingFriction = ViewConfiguration.getScrollFriction();
        finished = true;

        if (interpolator == null) this.interpolator = new ViscousFluidInterpolator();
        else                      this.interpolator = interpolator;
        physicalCoeff = context.getResources().getDisplayMetrics().density * 160.0f;
        deceleration = physicalCoeff * 386.0878f * ViewConfiguration.getScrollFriction();
        this.flywheel = flywheel;
        splineDeceleration = physicalCoeff * 386.0878f * 0.84f;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = SCROLL_MODE;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // Precomputed so progress can be taken as elapsed time times this value instead of a
        // division.
        durationReciprocal = 1.0f / this.duration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        // While a move is still running, its velocity is projected onto its direction of travel
        // and added to the new velocity when both axes agree in sign. Example: a running fling to
        // the right at 1000 with a new velocityX of 500 and velocityY of 0 gives tax 1000 and tay
        // 0. The signs match on both axes, so the new fling starts at 1500.
        if (flywheel && !finished) {
            float velocity;
            if (mode == FLING_MODE)  {
                velocity = currentVelocity;
            } else {
                // A plain scroll tracks no velocity, so one is estimated by subtracting elapsed
                // milliseconds times deceleration, over DECELERATION_RATE, from totalDistance.
                int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
                velocity = totalDistance - (timePassed * deceleration / DECELERATION_RATE);
            }
            final float dx = (float)(finalX - this.startX);
            final float dy = (float)(finalY - this.startY);
            final float hyp = (float)Math.hypot(dx, dy);
            final float startRx = dx / hyp;
            final float startRy = dy / hyp;
            float tax = startRx * velocity;
            float tay = startRy * velocity;
            if (Math.signum(velocityX) == Math.signum(tax) && Math.signum(velocityY) == Math.signum(tay)) {
                velocityX = (int)(velocityX + tax);
                velocityY = (int)(velocityY + tay);
            }
        }

        /* Start fling mode. */
        mode = FLING_MODE;
        finished = false;

        float velocity = (float)Math.hypot(velocityX, velocityY);
        // totalDistance holds the fling's speed, not a distance; the flywheel branch above reads
        // it back.
        totalDistance = velocity;

        // With t = splineFlingDecay(velocity), duration is 1000 * e^(t / 1.358) ms, and the
        // distance below is e^(2.358 t / 1.358) times flingFriction times splineDeceleration. When
        // abs(velocity) * 0.35 equals that product, t is 0, so the fling lasts 1000 ms and travels
        // exactly that product. A zero velocity gives log 0 = -infinity, so duration and distance
        // both come out 0.
        duration = (int)(1000 * (Math.exp(splineFlingDecay(velocity) / (decelerationRatio - 1.0))));
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;

        // Unit direction of the velocity. At zero speed both are 1, which moves nothing because
        // the distance is then 0.
        final float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        final float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        final double time = splineFlingDecay(velocity);
        final double distance = flingFriction * splineDeceleration * Math.exp(decelerationRatio / (decelerationRatio - 1.0) * time);
        // velocity comes from hypot and is never negative, so flingDistance is the unsigned
        // length.
        flingDistance = (int)(Math.signum(velocity) * distance);
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        finalX = startX + (int)Math.round(coeffX * distance);
        // Clamped by max, then min, so if minX exceeds maxX the result is minX; the same holds for
        // Y.
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);
        finalY = startY + (int)Math.round(coeffY * distance);
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    public final double splineFlingDecay(float velocity) {
        // Natural log of abs(velocity) * 0.35 over flingFriction times splineDeceleration, the
        // shared time term of fling's formulas.
        return Math.log(Math.abs(velocity) * 0.35f / (flingFriction * splineDeceleration));
    }

}
