/*
 * Slides a view up by changing its translation as scroll deltas arrive, keeping it between fully
 * hidden above and its resting place. finishScroll then animates it fully in or out, depending on
 * how much of it shows.
 */
package amazon.fluid.widget;

import android.view.View;

/**
 * Moves a header out of view as its list scrolls down and back as it scrolls up.
 */
class HidableViewController {

    /** Whether the header snaps fully in or out once scrolling stops. */
    boolean mSnapToPlace = true;

    private final View mHidableView;

    HidableViewController(View hidableView) {
        mHidableView = hidableView;
    }

    int getHidableViewVisibleHeight() {
        // Translation is zero or negative, so height 100 at translation -80 gives 20 visible
        // pixels; the cast drops any fraction toward zero.
        return mHidableView.getHeight() + (int) mHidableView.getTranslationY();
    }

    void onScrollBy(int dy) {
        float translation = mHidableView.getTranslationY() - dy;
        // Clamps to the range from minus the height up to 0: with height 100 at -30, dy 50 gives
        // -80, and dy 100 gives -100 rather than -130.
        mHidableView.setTranslationY(Math.max(-mHidableView.getHeight(), Math.min(0, translation)));
    }

    /** Shows the header whole when half of it or more shows, else hides it. */
    void finishScroll() {
        // For example, 20 of 100 visible gives 40, which is less than 100, so the view hides.
        boolean show = getHidableViewVisibleHeight() * 2 >= mHidableView.getHeight();
        mHidableView.animate().translationY(show ? 0 : -mHidableView.getHeight());
    }
}
