package amazon.fluid.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class handles all aspects of updating the SwipeableLayout while the view is handling
 * the swipe gesture interaction.
 *
 * On API 18 and later the swipe action views are clipped with clip bounds.  On earlier
 * releases the width of the action view is manipulated instead.
 */
class SwipeVisualUpdater
{
    private static final String LOG_TAG = SwipeVisualUpdater.class.getName();

    /** Flag to force using width manipulation. */
    private static final boolean FORCE_WIDTH_MANIPULATION = false;

    /**
     * Converts distance divided by velocity into milliseconds, assuming the velocity is measured
     * per second. See calculateDuration.
     */
    private static final float VELOCITY_FACTOR = 1000.0f;

    /** Flag to turn on debug logging statements. */
    private static final boolean DEBUG = false;

    /** Global rect used for clipping operations during drag interactions. */
    private final Rect mGlobalClipRect = new Rect();

    /** Temporary rect used during clipping operations during drag interactions. */
    private final Rect mTempRect = new Rect();

    /** Start view for swipe. **/
    private View mStartView;

    /** End view for swipe. **/
    private View mEndView;

    /** Content view during animations. **/
    private final View mContentView;

    /** Max duration of any swipe animation. */
    private final int mDuration;

    /** Velocity of a fling (if animation were preceded by a fling). */
    private float mVelocity;

    /** Listener for receiving swipe animation events. */
    private Animator.AnimatorListener mAnimatorListener;

    /** Value animator used to animate swipes. */
    private ValueAnimator mValueAnimator;

    /**
     * Creates a SwipeVisualUpdater to update swipe layouts during a swipe animation.
     *
     * @param duration - duration of the swipe animation
     * @param contentView - the content view to use during swipe animations
     */
    protected SwipeVisualUpdater(final int duration, final View contentView)
    {
        // Every swipe method writes the content view's translation, so a null view is rejected up
        // front.
        if (contentView == null) {
            throw new IllegalArgumentException("Cannot have null content view");
        }

        mDuration = duration;
        mContentView = contentView;
    }

    /**
     * Sets the start view of the swipe layout.
     *
     * @param startView - the start view
     */
    void setStartView(final View startView)
    {
        mStartView = startView;
    }

    /**
     * Sets the end view of the swipe layout.
     *
     * @param endView - the end view
     */
    void setEndView(final View endView)
    {
        mEndView = endView;
    }

    /**
     * Animates the content view to a particular translationX.
     *
     * @param toTranslationX - translationX
     * @param state - swipe state
     */
    void animateTranslateTo(final float toTranslationX, final SwipeListener.SwipeState state)
    {
        // A new animation replaces any running one. Cancelling sends cancel and end callbacks to
        // the listener attached to the old animator, so it sees the old swipe end before the new
        // one starts.
        if (mValueAnimator != null) {
            if (DEBUG) {
                Log.d(LOG_TAG, "animateTranslateTo: cancel animation");
            }
            mValueAnimator.cancel();
        }

        // Starting from the current translation lets an interrupted swipe continue from where the
        // content sits instead of jumping. diffx is negative when moving left.
        final float initx = mContentView.getTranslationX();
        final float diffx = toTranslationX - initx;
        // Duration depends on the absolute target offset, not on diffx.
        final int duration = calculateDuration(toTranslationX);

        if (DEBUG) {
            Log.d(LOG_TAG, "animateTranslateTo(" + toTranslationX + "): oldValueAnim: " + mValueAnimator
                    + ", state: " + state + ", velocity: " + mVelocity
                    + ", duration: " + mDuration + ", initx: " + initx + ", listener: " + mAnimatorListener);
        }

        // Animates a 0..1 fraction and interpolates. With initx 40, target 200 and fraction 0.5, x
        // = 40 + 160 * 0.5 = 120.
        mValueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float val = (Float) animation.getAnimatedValue();
                final float x = initx + (diffx * val);
                // Only LEFT reveals the start view; every other state reveals the end view.
                if (state == SwipeListener.SwipeState.LEFT) {
                    swipeStartView(x);
                } else {
                    swipeEndView(x);
                }
            }
        });
        // A fresh animator is built on every call, so the listener is attached each time. Setting
        // a listener later affects only later animations.
        if (mAnimatorListener != null) {
            mValueAnimator.addListener(mAnimatorListener);
        }
        mValueAnimator.start();
    }

    /**
     * Moves the content view to a particular translationX.
     *
     * @param toTranslationX - translationX
     * @param state - swipe state
     */
    void translateTo(final float toTranslationX, final SwipeListener.SwipeState state)
    {
        // A direct jump also cancels any running animation, otherwise its next frame would
        // overwrite this translation.
        if (mValueAnimator != null) {
            if (DEBUG) {
                Log.d(LOG_TAG, "translateTo: cancel animation");
            }
            mValueAnimator.cancel();
        }

        if (DEBUG) {
            Log.d(LOG_TAG, "translateTo(" + toTranslationX + "):, state: " + state + ", velocity: " + mVelocity
                    + ", duration: " + mDuration);
        }

        if (state == SwipeListener.SwipeState.LEFT) {
            swipeStartView(toTranslationX);
        } else {
            swipeEndView(toTranslationX);
        }
    }
    /**
     * Swipes the start view during swipe operations.
     *
     * @param translationX - the current translationX of the content view
     */
    void swipeStartView(final float translationX)
    {
        // Only one action view is shown at a time. The start view is revealed and the end view is
        // taken out of layout with GONE.
        mContentView.setTranslationX(translationX);

        if (mStartView != null) {
            mStartView.setVisibility(View.VISIBLE);
            updateClipBounds(mStartView, translationX);
        }

        if (mEndView != null) {
            mEndView.setVisibility(View.GONE);
        }
    }

    /**
     * Swipes the end view during swipe operations.
     *
     * @param translationX - the current translationX of the content view
     */
    void swipeEndView(final float translationX)
    {
        // Mirror of swipeStartView: the end view is revealed and the start view set to GONE.
        mContentView.setTranslationX(translationX);

        if (mEndView != null) {
            mEndView.setVisibility(View.VISIBLE);
            updateClipBounds(mEndView, translationX);
        }

        if (mStartView != null) {
            mStartView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the clip bounds (or the view layout on earlier android versions) of a visible swipe
     * action view.
     *
     * @param actionView - swipe action view (either start or end view in the config)
     * @param dx - content view translation x
     */
    @TargetApi(18)
    private void updateClipBounds(final View actionView, final float dx)
    {
        // The sign only gives the direction. The revealed width is the truncated magnitude, e.g.
        // dx -37.8 reveals 37 pixels.
        final int absdx = (int) Math.abs(dx);
        if ((Build.VERSION.SDK_INT >= 18) && (!FORCE_WIDTH_MANIPULATION)) {
            // Uses window coordinates, so the rect can be intersected with each descendant's own
            // global rect.
            actionView.getGlobalVisibleRect(mGlobalClipRect);
            // The start view keeps its left edge and is revealed rightwards by absdx. The end view
            // keeps its right edge and is revealed leftwards.
            final boolean isRight = (actionView == mStartView);
            if (isRight) {
                mGlobalClipRect.right = mGlobalClipRect.left + absdx;
            } else {
                mGlobalClipRect.left = mGlobalClipRect.right - absdx;
            }
            recursiveUpdateClipBounds(actionView, isRight);
        } else {
            // manipulate layout width instead of clip bounds
            actionView.setVisibility(View.VISIBLE);
            // Older releases shrink the layout width instead, which needs a relayout on every
            // frame and requires layout params to be set.
            actionView.getLayoutParams().width = absdx;
            actionView.requestLayout();
        }
    }

    /**
     * Recursively update the clip bounds on the action view based on the domination layout of
     * the action bounds.  Depending on where the view lies outside of the clip bounds, it will
     * be set to INVISIBLE.
     *
     * @param viewToClip - view to update clip bounds on
     * @param isRight - swipe requested swipe direction
     */
    @TargetApi(18)
    private void recursiveUpdateClipBounds(final View viewToClip, final boolean isRight)
    {
        // intersect() replaces mTempRect with the overlap and returns false when there is none.
        viewToClip.getGlobalVisibleRect(mTempRect);
        boolean shouldSetToVisible = true;
        if (mTempRect.intersect(mGlobalClipRect)) {
            // Moves the overlap into view-local coordinates, with the clip starting at the view's
            // left edge.
            mTempRect.offsetTo(0, 0);

            // clip over the full height of the view
            mTempRect.bottom = viewToClip.getHeight();
            // End-side clips belong at the right edge. A view 100 wide with a 30-wide overlap is
            // clipped to 70..100.
            if (!isRight) {
                mTempRect.offset(viewToClip.getWidth() - mTempRect.width(), 0);
            }

            viewToClip.setClipBounds(mTempRect);
        } else {
            shouldSetToVisible = false;
            viewToClip.setClipBounds(null);
        }

        // INVISIBLE, not GONE, so hidden descendants keep their layout space and their siblings
        // don't move.
        viewToClip.setVisibility(shouldSetToVisible ? View.VISIBLE : View.INVISIBLE);

        // Each descendant gets a clip and visibility computed from its own global rect.
        if (viewToClip instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) viewToClip;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View childView = viewGroup.getChildAt(i);
                recursiveUpdateClipBounds(childView, isRight);
            }
        }
    }

    /**
     * Calculate the duration of the swipe animation.
     *
     * @param toTranslationX - translationX to animate to
     * @return est duration (based on last velocity)
     */
    private int calculateDuration(final float toTranslationX)
    {
        // Example: mDuration 300, target 200 and velocity 1000 give 200 * 1000 / 1000 = 200 ms. A
        // velocity of 500 gives 400, which is capped to 300.
        int durationCalc = mDuration;
        if (mVelocity > 0) {
            durationCalc = Math.min(durationCalc, (int) (Math.abs(toTranslationX) * VELOCITY_FACTOR / Math.abs(mVelocity)));
        }

        // A target of 0, or a fling fast enough to truncate to 0, falls back to the full duration
        // instead of an instant jump.
        if (durationCalc <= 0) {
            durationCalc = mDuration;
        }

        return durationCalc;
    }

    /**
     * Set the velocity to be used in calculating fling/drag animation durations.
     *
     * @param velocity - velocity
     * @return self for chaining calls
     */
    public SwipeVisualUpdater setVelocity(final float velocity)
    {
        // Only positive values shorten the next animation; reset() puts this back to 0.
        mVelocity = velocity;
        return this;
    }

    /**
     * Set the animation listener that gets hooks into the swipe animation.
     *
     * @param animatorListener - listener to get animation hooks into event
     * @return self for chaining calls
     */
    public SwipeVisualUpdater setAnimatorListener(final AnimatorListenerAdapter animatorListener)
    {
        mAnimatorListener = animatorListener;
        return this;
    }

    /**
     * Reset the updater for the next swipe operation.
     */
    public void reset()
    {
        if (DEBUG) {
            Log.d(LOG_TAG, "reset animator");
        }

        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        mValueAnimator = null;
        // After a reset, the next swipe uses the full duration and reports to no listener until
        // both are set again.
        mVelocity = 0.0f;
        mAnimatorListener = null;

        mContentView.setTranslationX(0.0f);
        if (mStartView != null) {
            mStartView.setVisibility(View.GONE);
        }
        if (mEndView != null) {
            mEndView.setVisibility(View.GONE);
        }
    }
}
