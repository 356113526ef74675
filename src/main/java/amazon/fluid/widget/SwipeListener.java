/*
 * Lets swipe handling reach a row's content and side views, read its swipe status and direction,
 * pick the strategy for a direction, and put the row back to rest.
 */
package amazon.fluid.widget;

import android.view.View;

/**
 * A swipeable row: its content view, the views revealed at its start and end, and its swipe state.
 */
interface SwipeListener {

    /**
     * NONE is the resting state; LEFT and RIGHT name the swipe direction.
     */
    enum SwipeState {
        NONE,
        LEFT,
        RIGHT
    }

    View getView();

    View getStartView();

    View getEndView();

    boolean isSwiping();

    SwipeState getSwipeState();

    SwipeStrategy getStrategyForSwipe(SwipeState swipeState);

    void resetState();
}
