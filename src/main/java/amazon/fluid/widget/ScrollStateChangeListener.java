/*
 * Declares one callback that receives the list's new scroll state code.
 */
package amazon.fluid.widget;

/** Told when a list starts or stops scrolling (AbsListView.OnScrollListener states). */
interface ScrollStateChangeListener {
    void onScrollStateChanged(int scrollState);
}
