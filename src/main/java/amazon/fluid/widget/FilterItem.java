/*
 * Declares the abstract title that each filter or sort menu entry must supply.
 */
package amazon.fluid.widget;

/**
 * An entry of a filter or sort menu.
 */
public abstract class FilterItem {

    public abstract CharSequence getTitle();
}
