package amazon.fluid.widget;

/**
 * Lays out a swipeable row for one kind of swipe.
 */
interface SwipeLayoutDelegate {
}
