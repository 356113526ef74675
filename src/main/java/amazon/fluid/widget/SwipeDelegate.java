/*
 * Turns touch input into horizontal swipes of the view that a SwipeListener exposes, while
 * subclasses supply the movement, per-direction validity, finishing step, open positions and
 * layout delegate. A gesture runs through initializeNewSwipe, then shouldSwipe and swipe for each
 * displacement, then shouldFinishSwipe and finishSwipe. callSwipeEnd reports the end to the
 * strategy that matches the listener's current swipe state. FlingContext sorts a release velocity
 * into an opening or closing fling, and AnimationListenerAdapter records whether an animation was
 * cancelled.
 */
package amazon.fluid.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base class for the delegates that translate touch events into swipes
 * of the views provided by a {@link SwipeListener}.
 */
abstract class SwipeDelegate {

    protected static final boolean DEBUG = false;
    private static final String LOG_TAG = SwipeDelegate.class.getName();

    protected static final int PIXELS_PER_SECOND = 1000;
    /**
     * Translation of a row at rest; getClosedPositionForSwipe returns it unless overridden.
     */
    protected static final int NO_TRANSLATION = 0;

    protected final SwipeListener mSwipeListener;

    /**
     * ctor
     * @param swipeListener may not be null
     */
    protected SwipeDelegate(final SwipeListener swipeListener) {
	mSwipeListener = swipeListener;
    }

    public abstract boolean shouldReassessSwipeState();

    public abstract SwipeLayoutDelegate createLayoutDelegate();

    public void resetDelegateState() {

    }

    /**
     * Resets listener state and returns true only when a previous view exists and differs from the
     * new one. A first touch (old null) or a repeat touch on the same view returns false and keeps
     * the state.
     */
    public boolean initializeNewSwipe(final View oldTouchedView, final View newTouchedView, final MotionEvent ev) {
	
	if(DEBUG) {
	    Log.d(LOG_TAG, "initializeNewSwipe: newview? " 
		    + (oldTouchedView != null && oldTouchedView != newTouchedView));
	}
        
        boolean touchedViewChanged = oldTouchedView != null && oldTouchedView != newTouchedView;
        if(touchedViewChanged) {
            touchedViewChanged();
        }

        return touchedViewChanged;
    }

    public boolean shouldSwipe(final MotionEvent ev) {
        return true;
    }

    /**
     * Forwards to swipeView only when the listener currently has a view; otherwise the
     * displacement is dropped.
     */
    public void swipe(final float displacement) {
        final View swipeView = mSwipeListener.getView();
        if(swipeView != null) {
            swipeView(displacement);
        }
    }

    public abstract void swipeView(float xDiff);

    public abstract boolean isSwipeValidLeftToRight();

    public abstract boolean isSwipeValidRightToLeft();

    /**
     * By default a swipe finishes only while the listener reports it is swiping.
     */
    public boolean shouldFinishSwipe(final View touchedView, final MotionEvent ev) {
        return mSwipeListener.isSwiping();
    }

    public abstract void finishSwipe(final MotionEvent ev);

    /**
     * Either a missing strategy or a missing listener on it skips onEnd silently.
     */
    protected void callSwipeEnd() {
        final SwipeStrategy swipeStrategy = mSwipeListener.getStrategyForSwipe(mSwipeListener.getSwipeState());
        if(swipeStrategy != null) {
            final SwipeStrategy.SwipeListener swipeListener = swipeStrategy.getSwipeListener();
            if(swipeListener != null) {
		if(DEBUG) {
		    Log.d(LOG_TAG, "Calling onEnd()");
		}
                swipeListener.onEnd();
            }
        }
    }

    protected void touchedViewChanged() {
	if(DEBUG) {
	    Log.d(LOG_TAG, "touchedViewChanged: old touched row != new touched row, resetting.");
	}
        mSwipeListener.resetState();
    }
    
    protected abstract int getOpenPositionForSwipe(final SwipeListener.SwipeState swipeState);

    /**
     * Default is zero translation for every state; subclasses override it for non-zero resting
     * positions.
     */
    protected int getClosedPositionForSwipe(final SwipeListener.SwipeState swipeState) {
        return NO_TRANSLATION;
    }

    /**
     * Classifies a fling only when its speed strictly exceeds minVeloc. For example, with minVeloc
     * 1000, velocity -1500 in state RIGHT is opening, and in any other state it is closing.
     * Velocity +1500 in state LEFT is opening. Velocity ±1000 is neither. The two flags are never
     * both true.
     */
    protected static class FlingContext {
        
        private final boolean mOpeningFling;
        private final boolean mClosingFling;
        
        public FlingContext(final float xVelocity, final float minVeloc, final SwipeListener.SwipeState swipeState) {
            if(Math.abs(xVelocity) > minVeloc) {
                if(xVelocity < 0.f) {
                    mOpeningFling = swipeState == SwipeListener.SwipeState.RIGHT;
                    mClosingFling = !mOpeningFling;
                } else {
                    mOpeningFling = swipeState == SwipeListener.SwipeState.LEFT;
                    mClosingFling = !mOpeningFling;
                }
            } else {
                mOpeningFling = false;
                mClosingFling = false;
            }
        }
        
        public boolean isClosingFling() {
            return mClosingFling;
        }
        
        public boolean isOpeningFling() {
            return mOpeningFling;
        }
    }
    

    /**
     * A view that is INVISIBLE still counts as visible here; only null or GONE do not.
     */
    boolean isStartViewVisible() {
	return mSwipeListener.getStartView() != null && mSwipeListener.getStartView().getVisibility() != View.GONE;
    }
    
    boolean isEndViewVisible() {
	return mSwipeListener.getEndView() != null && mSwipeListener.getEndView().getVisibility() != View.GONE;
    }
    
    /**
     * Because Animator.cancel() reports onAnimationCancel before onAnimationEnd, a subclass can
     * read mCancelled in its own onAnimationEnd only before calling super, which clears it.
     * Starting again also clears it.
     */
    protected static class AnimationListenerAdapter extends AnimatorListenerAdapter {

        protected boolean mCancelled;

	@Override
	public void onAnimationStart(final Animator animation) {
	    super.onAnimationStart(animation);
	    if(DEBUG) {
		Log.d(LOG_TAG, "onAnimationStart");
	    }

	    mCancelled = false;
	}
	
	@Override
	public void onAnimationCancel(final Animator animation) {
	    super.onAnimationCancel(animation);
	    if(DEBUG) {
		Log.d(LOG_TAG, "onAnimationCancel");
	    }
	    mCancelled = true;
	}
	
	@Override
	public void onAnimationEnd(final Animator animation) {
	    super.onAnimationEnd(animation);
	    if(DEBUG) {
		Log.d(LOG_TAG, "onAnimationEnd");
	    }
	    mCancelled = false;
	}

	@Override
	public void onAnimationRepeat(final Animator animation) {
	    super.onAnimationRepeat(animation);
	    if(DEBUG) {
		Log.d(LOG_TAG, "onAnimationRepeat");
	    }
	}

	/**
	 * The platform delivers pause and resume callbacks only from API 19 on, and the annotation
	 * marks that requirement.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onAnimationResume(final Animator animation) {
	    super.onAnimationResume(animation);
	    if(DEBUG) {
		Log.d(LOG_TAG, "onAnimationResume");
	    }
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onAnimationPause(final Animator animation) {
	    super.onAnimationPause(animation);
	    if(DEBUG) {
		Log.d(LOG_TAG, "onAnimationPause");
	    }
	}
	
    }
}
