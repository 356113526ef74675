/*
 * Holds the top-level menu entries passed at construction. onNavigation answers with the entries
 * under the top of the opened stack; this base class always answers an empty list, so nesting
 * comes from subclasses.
 */
package amazon.fluid.widget;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Gives a filter menu its top-level entries, and the entries under an entry the user opened.
 */
public class FilterItemCreator {

    private final List<FilterItem> mItems;

    public FilterItemCreator(FilterItem... items) {
        mItems = Arrays.asList(items);
    }

    /**
     * @param filterStack the entries opened so far, the last one on top
     * @return the entries under the top one; none by default
     */
    public List<? extends FilterItem> onNavigation(Stack<FilterItem> filterStack) {
        return Collections.<FilterItem>emptyList();
    }
}
