/*
 * Robolectric tests in which ToolbarSearchManager turns a real activity's toolbar into search mode
 * and back. They check view visibility and the order of states reported to a listener. Each test
 * builds the activity and opens search through searchOn, then closes it with the back button or a
 * pre-IME back key. The main looper is run after each step so that posted work completes.
 */
package amazon.fluid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import amazon.fluid.R;
import amazon.fluid.widget.SearchViewAutoCompleteTextView;

import com.amazon.readynowcore.activities.ReadyNowStorageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A support Toolbar turned into a search bar and back. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarSearchManagerTest {

    /**
     * Collects every state the listener reports, in order, so a test can assert the whole OPEN
     * then CLOSED sequence.
     */
    private final List<ToolbarSearchManager.SearchState> mStates = new ArrayList<>();

    private Toolbar toolbar() {
        // Uses the header toolbar of a fully set-up storage activity, so the toolbar has its real
        // children.
        return (Toolbar) Robolectric.setupActivity(ReadyNowStorageActivity.class)
                .findViewById(com.amazon.readynowcore.R.id.header);
    }

    private ToolbarSearchManager searchOn(Toolbar toolbar) {
        ToolbarSearchManager search = new ToolbarSearchManager(toolbar);
        search.setOnSearchStateChangedListener(mStates::add);
        search.startSearchMode();
        // Runs the work the manager posts to the main thread before the test inspects the views.
        ShadowLooper.idleMainLooper();
        return search;
    }

    @Test
    public void searchModeShowsOnlyTheSearchFieldUntilTheBackButtonClosesIt() {
        Toolbar toolbar = toolbar();
        // Captured before search starts: search mode hides this first child and closing shows it
        // again.
        View buttons = toolbar.getChildAt(0);

        ToolbarSearchManager search = searchOn(toolbar);

        assertTrue(search.isSearchModeActivated());
        assertEquals(View.GONE, buttons.getVisibility());
        View field = search.getSearchView().findViewById(R.id.search_src_text);
        assertTrue(field instanceof SearchViewAutoCompleteTextView);
        assertTrue(field.isShown());

        toolbar.findViewById(R.id.search_back_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, buttons.getVisibility());
        // An index of -1 means the search view was removed from the toolbar, not merely hidden.
        assertEquals(-1, toolbar.indexOfChild(search.getSearchView()));
        assertEquals(List.of(ToolbarSearchManager.SearchState.OPEN, ToolbarSearchManager.SearchState.CLOSED), mStates);
    }

    @Test
    public void backKeyThatHidesTheKeyboardLeavesSearchMode() {
        ToolbarSearchManager search = searchOn(toolbar());
        View field = search.getSearchView().findViewById(R.id.search_src_text);

        // Pre-IME dispatch is the path a back key takes while the keyboard is up; only ACTION_UP
        // is sent.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Advances the main looper's clock by 300 ms, so close work posted with a delay runs too.
        ShadowLooper.idleMainLooper(Duration.ofMillis(300).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals(ToolbarSearchManager.SearchState.CLOSED, mStates.get(mStates.size() - 1));
    }
}
