package amazon.fluid.util;

import amazon.fluid.R;
import amazon.fluid.widget.SearchViewAutoCompleteTextView;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class enables search within a Toolbar. It is designed to ease integration with SearchView,
 * handle layout transitions, and (de)focus management.
 */
public class ToolbarSearchManager {

    /**
     * The duration for which we will wait for the keyboard to be hidden before triggering the
     * stopSearchMode() method.
     */
    private static final int KEYBOARD_DISMISS_POST_DELAY = 250;

    /**
     * The state represents whether the searchView is opened or closed
     */
    public static enum SearchState {
        OPEN, CLOSED
    }

    /**
     * The original visibility of each toolbar child that was not visible when search mode was
     * opened, so that it can be restored on close.
     */
    private final Map<View, Integer> mVisibilityMap = new HashMap<View, Integer>();

    /**
     * The interface for listening callback about SearchView with SearchState
     * {@code SearchState.OPEN} - will be called once the searchView is opened
     * {@code SearchState.CLOSED} - will be called once the searchView is closed
     */
    public interface OnSearchStateChangedListener {
        public void onSearchStateChanged(SearchState searchState);
    }

    /**
     * Opens or closes the search mode according to the current state; posted to the toolbar.
     */
    private final Runnable mFireOnModeChange = new Runnable() {
        @Override
        public void run() {
            // The state is read when the runnable runs, not when it was posted, so only the latest
            // start or stop call takes effect.
            if (mSearchModeActivated) {
                onSearchOpen();

            } else {
                // Hide the keyboard before closing the view so that the user does not see the
                // removeView() operation take place.
                InputMethodManager imm = (InputMethodManager) mSearchBackButton
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchBackButton.getWindowToken(), 0);

                onSearchClose();
            }
        }
    };

    /**
     * A listener attached to the SearchViewAutoCompleteTextView that looks for keyboard
     * dismissals and runs the stopSearchMode() method after a small delay.
     */
    private final SearchViewAutoCompleteTextView.OnKeyPreImeListener mSoftInputDismissListener =
            new SearchViewAutoCompleteTextView.OnKeyPreImeListener() {
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Ensure we only run these commands once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The delay gives the keyboard time to hide before the search container is
                    // removed.
                    mSearchView.postDelayed(new Runnable() {
                        public void run() {
                            stopSearchMode();
                        }
                    }, KEYBOARD_DISMISS_POST_DELAY);
                }
            }
            // Returning false leaves the event unconsumed, so the normal back handling still
            // dismisses the keyboard.
            return false;
        }
    };

    /**
     * Keep a listener for the transitions occurring here, since some of them wont fire until the
     * animation (or transitions) are finished for a view.
     */
    private final LayoutTransition.TransitionListener mTransitionListener =
            new LayoutTransition.TransitionListener() {
        @Override
        public void startTransition(LayoutTransition transition, ViewGroup container, View view,
                int transitionType) {
            switch (transitionType) {
            case LayoutTransition.APPEARING:
                // Only the search container's own appear and disappear events drive the
                // background. Using the layout transition's duration keeps the colour fade in step
                // with the view animation.
                if (view == mSearchContainer) {
                    mAnimatedToolbarBackground.startTransition((int) mLayoutTransition
                            .getDuration(transitionType));
                }
                break;
            case LayoutTransition.DISAPPEARING:
                if (view == mSearchContainer) {
                    mAnimatedToolbarBackground.reverseTransition((int) mLayoutTransition
                            .getDuration(transitionType));
                }
                break;
            }
        }

        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                int transitionType) {
            switch (transitionType) {
            case LayoutTransition.APPEARING:
                // Closing: the transition is detached only after every running animation has
                // ended, so later toolbar changes are not animated. It is posted so the toolbar is
                // not changed from inside the listener callback.
                if (!isSearchModeActivated() && !transition.isRunning()) {
                    container.post(new Runnable() {
                        public void run() {
                            mToolbar.setLayoutTransition(null);
                        };
                    });
                } else if (isSearchModeActivated() && !transition.isRunning()) {
                    container.post(new Runnable() {
                        public void run() {
                            // Force an announcement of the search back icon for accessibility
                            mSearchBackButton.sendAccessibilityEvent(
                                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                            // After the search mode animation completes, focus the text in the
                            // search src input.
                            View searchSrcTextView = mSearchView.findViewById(R.id.search_src_text);
                            searchSrcTextView.requestFocus();
                        };
                    });
                }
                break;
            case LayoutTransition.DISAPPEARING:
                break;
            }
        }
    };

    /**
     * The ToolbarSearchManager is designed to lock onto a specific toolbar to allow for searching
     * from within it.
     */
    private final Toolbar mToolbar;

    /**
     * The container that holds the back button and Search input.  This view controls the
     * visibility of the search input and back button as a group.
     */
    private ViewGroup mSearchContainer;

    /**
     * Contains if you are currently in search mode or not.
     */
    private boolean mSearchModeActivated;

    /**
     * The listener that wants to be alerted when the search is opened or closed.
     */
    private OnSearchStateChangedListener mOnSearchStateChangedListener;

    /**
     * The searchView that is within the searchContainer.
     */
    private SearchView mSearchView;

    /**
     * The previous query that was previously used before closing.
     */
    private CharSequence mPreviousQuery;

    /**
     * This is the view that serves as the Back button within the search mode to return from the
     * state.
     */
    private View mSearchBackButton;

    /**
     * The background color to use when switching into the 'search mode' state.
     */
    private Drawable mSearchModeBackground;

    /**
     * The transition drawable which changes the background from the default (or transparent)
     * background to the search mode background.
     */
    private TransitionDrawable mAnimatedToolbarBackground;

    /**
     * The layout transition applied to the toolbar while switching into search mode.
     */
    private LayoutTransition mLayoutTransition;

    /**
     * Instance state keys
     */
    private static final String INSTANCE_SEARCH_MODE_ACTIVATED = "f_isSearchModeActivated";
    private static final String INSTANCE_SEARCH_VIEW_QUERY = "f_searchViewQuery";
    private static final String INSTANCE_SEARCH_VIEW_SAVED_QUERY = "f_searchViewSavedQuery";

    /**
     * Creates a search manager for the given toolbar.
     */
    public ToolbarSearchManager(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    /**
     * Generate our search container
     */
    private void setupSearchContainer() {
        // This lazy setup runs at most once. Every public entry point calls it, so mSearchView and
        // the other fields are non-null after any of them.
        if (mSearchContainer == null) {
            Context context = mToolbar.getContext();

            // The container is inflated without being attached. It is added to the toolbar only in
            // onSearchOpen.
            mSearchContainer = (ViewGroup) LayoutInflater.from(context).inflate(
                    R.layout.f_toolbar_search_container, mToolbar, false);
            mSearchView = (SearchView) mSearchContainer.findViewById(R.id.search_view);
            // Not iconified by default
            mSearchView.setIconifiedByDefault(false);

            mSearchBackButton = mSearchContainer.findViewById(R.id.search_back_button);
            mSearchBackButton.setOnClickListener(mSearchCloseClickListener);
            // The theme colour is read once here, so later theme changes are not picked up.
            mSearchModeBackground = new ColorDrawable(getThemePrimaryColor(context));

            // Setup the layout transition for the toolbar to change look and feel
            mLayoutTransition = new LayoutTransition();
            mLayoutTransition.addTransitionListener(mTransitionListener);

            setupSoftInputDismissListener();
        }
    }

    /**
     * Starting the search mode.
     */
    public void startSearchMode() {
        setupSearchContainer();
        // This guard stops a repeated start from re-posting the open or overwriting the query.
        if (!mSearchModeActivated) {
            mSearchModeActivated = true;

            // The previous query is restored only into an empty field, so text already in the view
            // is kept.
            if (TextUtils.isEmpty(mSearchView.getQuery())) {
                // Set the previous query so that it shows the same one
                mSearchView.setQuery(mPreviousQuery, false);
            }

            // Post the action on to the handler so that we do not restore new 'hidden' views.
            mToolbar.removeCallbacks(mFireOnModeChange);
            mToolbar.post(mFireOnModeChange);
        }

    }

    /**
     * Stopping the search mode
     */
    public void stopSearchMode() {
        setupSearchContainer();
        if (mSearchModeActivated) {
            mSearchModeActivated = false;

            // Remember the previous query upon exiting
            mPreviousQuery = mSearchView.getQuery();

            // Post the action on to the handler so that we do not restore new 'hidden' views.
            mToolbar.removeCallbacks(mFireOnModeChange);
            mToolbar.post(mFireOnModeChange);
        }
    }

    /**
     * @return If we are currently within the search view.
     */
    public boolean isSearchModeActivated() {
        return mSearchModeActivated;
    }

    /**
     * @return The SearchView that is within the Toolbar.
     */
    public SearchView getSearchView() {
        setupSearchContainer();
        return mSearchView;
    }

    /**
     * Ensure to save the state of our search queries
     * @param outState
     */
    public void saveInstanceState(Bundle outState) {
        // Setup ensures mSearchView exists even if search was never opened; its query is then
        // empty.
        setupSearchContainer();
        outState.putBoolean(INSTANCE_SEARCH_MODE_ACTIVATED, isSearchModeActivated());
        outState.putCharSequence(INSTANCE_SEARCH_VIEW_QUERY, mSearchView.getQuery());
        outState.putCharSequence(INSTANCE_SEARCH_VIEW_SAVED_QUERY, mPreviousQuery);
    }

    /**
     * Ensure to retrieve the previous state of our search queries
     * @param savedInstanceState
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setupSearchContainer();
            // The open itself is posted, so the queries set below are in place before onSearchOpen
            // runs. Any query startSearchMode copies in is overwritten by the saved one.
            if (savedInstanceState.getBoolean(INSTANCE_SEARCH_MODE_ACTIVATED, false)) {
                startSearchMode();
            }

            mPreviousQuery = savedInstanceState.getCharSequence(INSTANCE_SEARCH_VIEW_SAVED_QUERY);
            CharSequence query = savedInstanceState.getCharSequence(INSTANCE_SEARCH_VIEW_QUERY);
            mSearchView.setQuery(query, false);
        }
    }

    /**
     * Register the listener to get a callback for opening and closing of the search view
     * @param listener
     */
    public void setOnSearchStateChangedListener(OnSearchStateChangedListener listener) {
        mOnSearchStateChangedListener = listener;
    }

    /**
     * Run every time the search mode has been activated.
     */
    private void onSearchOpen() {
        // Setup the animation of the toolbar background
        updateToolbarBackground();

        // Get the Layout transition that we will use for hiding the views
        mToolbar.setLayoutTransition(mLayoutTransition);

        // Only children that were not VISIBLE are recorded. Children missing from the map are
        // restored to VISIBLE on close.
        int childCount = mToolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = mToolbar.getChildAt(i);

            int visibility = childAt.getVisibility();
            // A ripple left pressed would still show when the child reappears, so it is reset
            // before hiding.
            resetRipple(childAt);
            if (visibility != View.VISIBLE) {
                mVisibilityMap.put(childAt, visibility);
            }
            // Every existing child is hidden. The search container is added after this loop, so it
            // stays visible.
            childAt.setVisibility(View.GONE);
        }

        // Add the search container as a full view
        mToolbar.addView(mSearchContainer);
        // This overrides any iconified state, in addition to setIconifiedByDefault(false) in
        // setup.
        mSearchView.setIconified(false);
        if (mOnSearchStateChangedListener != null) {
            mOnSearchStateChangedListener.onSearchStateChanged(SearchState.OPEN);
        }
    }

    /**
     * Helper function to reset the drawable state of the given view and all its descendants.
     * On Lollipop, we need to manually reset the state of RippleDrawables.
     */
    private void resetRipple(View v) {
        // Loop through the view hierarchy to ensure that we reset the RippleDrawable
        resetRippleOnView(v);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int numChildren = vg.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                resetRipple(vg.getChildAt(i));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void resetRippleOnView(View view) {
        // RippleDrawable exists only from API 21, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable background = view.getBackground();
            if (background instanceof RippleDrawable) {
                RippleDrawable ripple = (RippleDrawable) background;
                ripple.setVisible(false, false);
            }
        }
    }

    /**
     * Run every time the search mode has been deactivated.
     */
    private void onSearchClose() {
        // The container is removed before the loop so it is not made visible or looked up in the
        // map.
        mToolbar.removeView(mSearchContainer);
        int childCount = mToolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = mToolbar.getChildAt(i);
            // Any child without an entry, including one added while search was open, becomes
            // VISIBLE.
            Integer savedVisibility = mVisibilityMap.get(childAt);
            if (savedVisibility != null) {
                childAt.setVisibility(savedVisibility);
            } else {
                childAt.setVisibility(View.VISIBLE);
            }
        }
        // After we perform the last restore, clear out the visibility map to allow for the
        // map to be populated again.
        mVisibilityMap.clear();
        // Set to null when done.
        mSearchView.setQuery(null, false);
        if (mOnSearchStateChangedListener != null) {
            mOnSearchStateChangedListener.onSearchStateChanged(SearchState.CLOSED);
        }
    }

    /**
     * On click event for the search back button
     */
    private final View.OnClickListener mSearchCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopSearchMode();
        }
    };

    /**
     * Default method to get the primary color of the app.
     */
    private int getThemePrimaryColor(Context context) {
        final Resources resources = context.getResources();
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        // Only an inline colour value is usable here. A reference or an unresolved attribute falls
        // back to the library colour.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : resources
                .getColor(R.color.f_primary_light);
    }

    /**
     * Helper method to install a transition drawable on the toolbar that animates from its
     * current background to the search mode background.
     */
    private void updateToolbarBackground() {
        Drawable toolbarDrawable = mToolbar.getBackground();
        // The transition drawable is reused unless the toolbar background was replaced since it
        // was installed. A missing background starts the fade from transparent.
        if (mAnimatedToolbarBackground == null || mAnimatedToolbarBackground != toolbarDrawable) {
            if (toolbarDrawable == null) {
                toolbarDrawable = new ColorDrawable(Color.TRANSPARENT);
            }
            Drawable primaryColorToTransparent[] = {
                    toolbarDrawable, mSearchModeBackground
            };

            mAnimatedToolbarBackground = new TransitionDrawable(primaryColorToTransparent);
            BackgroundUtil.setBackground(mToolbar, mAnimatedToolbarBackground);
        }
    }

    /**
     * Helper method to setup the focus listener to the search view, which listens for changes as
     * the keyboard is being hidden during a back navigation
     */
    private void setupSoftInputDismissListener() {
        // First ensure that we have the internal AutoCompleteTextView
        View searchSrc = mSearchView.findViewById(R.id.search_src_text);
        // Only this subclass reports pre-IME keys. With a plain text view, hiding the keyboard
        // with back does not close search.
        if (searchSrc instanceof SearchViewAutoCompleteTextView) {
            SearchViewAutoCompleteTextView searchView = (SearchViewAutoCompleteTextView) searchSrc;
            searchView.setOnKeyPreImeListener(mSoftInputDismissListener);
        }
    }

}
