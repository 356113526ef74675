/*
 * Keeps a title string given at construction and returns it unchanged as the entry's title.
 */
package amazon.fluid.widget;

/**
 * A menu entry whose title is known up front.
 */
public class FilterItemPreloaded extends FilterItem {

    private final String mTitle;

    public FilterItemPreloaded(String title) {
        mTitle = title;
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }
}
