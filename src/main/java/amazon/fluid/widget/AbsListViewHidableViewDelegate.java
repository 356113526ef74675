package amazon.fluid.widget;

import android.view.View;
import android.widget.AbsListView;

/** Adaptor for AbsListView to be used with a header that implements HidableView. */
class AbsListViewHidableViewDelegate<CONTAINER extends AbsListView & ObservableAbsListView> {
    private boolean mIgnoreNextScroll;
    private HidableViewController mHidableViewController;
    private CONTAINER mObservableAbsListView;
    private final ListViewListener mListener = new ListViewListener();
    private final ListViewStateListener mStateListener = new ListViewStateListener();

    public AbsListViewHidableViewDelegate(HidableViewController controller) {
        mHidableViewController = controller;
    }
    
    /**
     * Listeners on any earlier container are not removed here; onScrollingContainerRemoved does
     * that.
     */
    public void onSetScrollingContainer(CONTAINER absListView) {
        mObservableAbsListView = absListView;
        if (mObservableAbsListView != null) {
            mObservableAbsListView.addScrollChangeListener(mListener);
            mObservableAbsListView.addScrollStateChangeListener(mStateListener);
        }
    }

    public void onScrollingContainerRemoved(CONTAINER scrollingContainer) {
        if (scrollingContainer != null) {
            scrollingContainer.removeScrollChangeListener(mListener);
            scrollingContainer.removeScrollStateChangeListener(mStateListener);
        }
    }

    /** If the first view is not lined up with the bottom of the header,
     *  scroll the list so that it is. */
    public void adjustScrollPosition() {
        if (mObservableAbsListView != null) {
            int firstVisiblePos = mObservableAbsListView.getFirstVisiblePosition();
            // This adjusts only while the first item is on screen. Example: item top 40, header
            // visible height 100, so scrollBy(-60) moves content down until the top is 100.
            if (firstVisiblePos == 0) {
                View view = mObservableAbsListView.getChildAt(0);
                if (view != null) {
                    int firstViewTop = view.getTop();
                    int hidableHeight = mHidableViewController.getHidableViewVisibleHeight();
                    if (firstViewTop != hidableHeight) {
                        // the list container needs to be scrolled so that the top of the first view 
                        // lines up with the bottom of the header
                        int scrollAdjustment = firstViewTop - hidableHeight;
                        scrollBy(scrollAdjustment);
                    }
                }
            }
        }
    }

    private void scrollBy(int dy) {
        if (mObservableAbsListView != null) {
            // scrolling moves view positions, and could lead to an infinite loop
            mIgnoreNextScroll = true;
            mObservableAbsListView.smoothScrollBy(dy, 0);
        }
    }

    private class ListViewStateListener implements ScrollStateChangeListener {
        @Override
        public void onScrollStateChanged(int scrollState) {
            // Snapping is checked once the list comes to rest.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // detect when scrolling ends, and see if the header needs to snap to a position
                if (mHidableViewController.mSnapToPlace) {
                    mHidableViewController.finishScroll();
                }
            }
        }
    }

    private class ListViewListener implements ScrollChangeListener {
        @Override
        public void onScrollChanged(int dx, int dy) {
            // The flag is consumed by one event, so normal tracking resumes with the following
            // one.
            if (mIgnoreNextScroll) {
                // a scroll event that followed a manual scroll was ignored:
                // re-enable scroll events
                mIgnoreNextScroll = false;
            }
            else {
                // a scroll event was received: scroll the header along with it
                mHidableViewController.onScrollBy(dy);
            }
        }
    }
}
