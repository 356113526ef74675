/*
 * Declares one callback that receives the horizontal and vertical scroll deltas.
 */
package amazon.fluid.widget;

/** Told how far a view scrolled. */
interface ScrollChangeListener {
    void onScrollChanged(int dx, int dy);
}
