/*
 * Declares paired add and remove methods for two kinds of listener: one told of scroll distances,
 * one told of scroll state changes.
 */
package amazon.fluid.widget;

/**
 * A list view that tells listeners of its scrolling.
 */
interface ObservableAbsListView {
    void addScrollChangeListener(ScrollChangeListener listener);

    void removeScrollChangeListener(ScrollChangeListener listener);

    void addScrollStateChangeListener(ScrollStateChangeListener listener);

    void removeScrollStateChangeListener(ScrollStateChangeListener listener);
}
