/*
 * Pairs what a swipe does with a listener given at construction, which callers fetch to report
 * that the swipe ended.
 */
package amazon.fluid.widget;

/**
 * What a swipe in one direction does; its listener is told when the swipe ends.
 */
class SwipeStrategy {

    /**
     * Inside this class, this nested SwipeListener hides the package-level interface of the same
     * name.
     */
    interface SwipeListener {
        void onEnd();
    }

    private final SwipeListener mSwipeListener;

    SwipeStrategy(SwipeListener swipeListener) {
        mSwipeListener = swipeListener;
    }

    SwipeListener getSwipeListener() {
        return mSwipeListener;
    }
}
