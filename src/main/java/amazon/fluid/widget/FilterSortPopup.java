/*
 * Shows sort entries as a focusable, content-sized list inside a popup window. setSortItems keeps
 * the entries and fills the list with their titles in the same order. A tap looks its position up
 * in that same array and passes the entry to the listener, if one is set.
 */
package amazon.fluid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A drop-down that lists the sort choices, the current one first; a tap reports the choice.
 */
public class FilterSortPopup extends PopupWindow {

    public interface SortItemChangedListener {
        void onSortItemChanged(FilterItem item);
    }

    private final ListView mList;
    private FilterItemCreator mMenuCreator;
    /**
     * Starts as an empty array rather than null, so the click handler has an array to index before
     * setSortItems runs.
     */
    private FilterItem[] mSortItems = new FilterItem[0];
    private SortItemChangedListener mSortChangedListener;

    public FilterSortPopup(Context context) {
        super(context);
        mList = new ListView(context);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSortChangedListener != null) {
                    // The position indexes mSortItems directly; this holds because the adapter was
                    // built from the same array in the same order, so row 2 always maps to
                    // sortItems[2].
                    mSortChangedListener.onSortItemChanged(mSortItems[position]);
                }
            }
        });
        setContentView(mList);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup window take focus, so its list receives key events while shown.
        setFocusable(true);
    }

    /** The filters of the menu; a sort-only menu's creator has no entries under its items. */
    public void setMenuCreator(FilterItemCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setSortItems(FilterItem[] sortItems) {
        // sortItems must be non-null, since its length is read on the next line.
        mSortItems = sortItems;
        CharSequence[] titles = new CharSequence[sortItems.length];
        for (int i = 0; i < sortItems.length; i++) {
            // Titles are read once here, so a later change to an entry's title shows only after
            // setSortItems runs again.
            titles[i] = sortItems[i].getTitle();
        }
        // A new adapter replaces the list's rows whole; simple_list_item_1 shows each title as one
        // text row.
        mList.setAdapter(new ArrayAdapter<CharSequence>(mList.getContext(),
                android.R.layout.simple_list_item_1, titles));
    }

    public void setSortChangedListener(SortItemChangedListener listener) {
        mSortChangedListener = listener;
    }
}
