/*
 * Shows the cached content stored on one storage root, internal or SD card, and lets the user pick
 * items and remove them from the cache. A CursorLoader queries the content provider, sorted by
 * title or by size; onLoadFinished creates the CachedContentAdapter on the first load and swaps
 * cursors on later loads. The bulk edit button turns on row checkboxes, and onSelectContent keeps
 * the checked ids in mDeleteSet, which the adapter reads back through isSelectedForDelete when it
 * binds a row. The delete button asks for confirmation, greys the checked rows and runs
 * DeleteContentsAsyncTask, which removes each id on a worker thread; onPostExecute then restores
 * the rows that failed, clears both sets and reloads the list.
 */
package com.amazon.readynowcore.activities;

import amazon.fluid.app.AlertDialog;
import amazon.fluid.widget.FilterItem;
import amazon.fluid.widget.FilterItemCreator;
import amazon.fluid.widget.FilterItemPreloaded;
import amazon.fluid.widget.FilterSortPopup;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynowcore.R;
import com.amazon.readynowcore.RNApplication;
import com.amazon.readynowcore.RNApplicationInterface;
import com.amazon.readynowcore.util.MetricsManager;
import com.amazon.readynowcore.util.RNHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class ReadyNowStorageActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The only loader id; onCreateLoader returns null and onLoadFinished does nothing for any
     * other id.
     */
    private static final int LOADER_ID = 1;
    static final String TAG = "ReadyNowStorageActivity";
    /**
     * Bundle key for the sort flag passed to the loader: missing or true gives title order, false
     * gives size order.
     */
    private static final String AFFIRM_TITLE_SORT_ORDER_BUNDLE_KEY = "sort_order";

    private Toolbar mHeaderView;
    private ImageView mBulkEditButtonView;
    private ImageView mTrashButtonImageView;
    private ImageView mSortButtonView;

    private View mEmptyView;
    private ListView mContentListView;
    private CachedContentAdapter mContentAdapter;

    private static final String NAME_SORT_ORDER = "Name";
    private static final String SIZE_SORT_ORDER = "Size";

    /**
     * Kept across reloads so that onResume's restartLoader and the order of the sort popup items
     * both follow the last choice.
     */
    private boolean mTitleSorted; // true = Sorted by Title; false = sorted by size
    /**
     * Chooses both the storage_root query argument (3 or 1) and the wording of the delete
     * confirmation dialog.
     */
    private boolean mSdCardStorage;

    private boolean mPopupOpen;

    /**
     * Backed by a ConcurrentHashMap because DeleteContentsAsyncTask iterates it on a worker thread
     * while the UI thread still reads it when rows are bound.
     */
    private Set<Long> mDeleteSet;
    /**
     * Ids whose removal returned false or threw; filled on the worker thread, then read and
     * cleared in onPostExecute.
     */
    private Set<Long> mDeleteFailedSet;

    private RNHelper mHelper;

    /**
     * Set by deleteSelectedContents; a new task is created for each confirmed delete.
     */
    private DeleteContentsAsyncTask mDeleteTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is shown as a floating window, a touch outside it finishes the
        // activity.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_readynow_storage);

        // get the storage root extra from the intent
        int storageState = getIntent().getIntExtra("storage_root", 1);

        // An intent without the extra defaults to 1, which setStorageState treats as internal
        // storage.
        setStorageState(storageState);
        Log.d(TAG, "sdcard storage? " + mSdCardStorage);
        mTitleSorted = true;
        mPopupOpen = false;

        // Both sets start out empty; every selection and every failure from a delete run is
        // cleared again at the end of that run.
        mDeleteSet = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        mDeleteFailedSet = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

        mEmptyView = findViewById(R.id.empty);

        // The helper that performs the actual cache removal in DeleteContentsAsyncTask.
        mHelper = ((RNApplication) getApplicationContext()).getRNHelper();

        mContentListView = (ListView) findViewById(R.id.cache_contents_list);

        mHeaderView = (Toolbar) findViewById(R.id.header);

        setSupportActionBar(mHeaderView);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The navigation icon finishes the activity instead of navigating up to a parent.
        mHeaderView.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBulkEditButtonView = (ImageView) findViewById(R.id.bulk_edit_button);
        setBulkEditClickListener(mBulkEditButtonView);

        mTrashButtonImageView = (ImageView) findViewById(R.id.delete_button);
        setDeleteClickListener(mTrashButtonImageView);

        mSortButtonView = (ImageView) findViewById(R.id.sort_button);
        setSortClickListener(mSortButtonView);


        // bind to the loader manager
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // get the storage root extra from the intent
        int storageState = intent.getIntExtra("storage_root", 1);
        // Only the storage flag changes here; the list is queried again with the new root in
        // onResume, which Android calls after onNewIntent.
        Log.d(TAG, "onNewIntent w/ extra: " + storageState);
        setStorageState(storageState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        //create the loader and register a callback for it, in the sort order last chosen
        restartLoader();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only the value 3 selects SD card storage; 1, and any other value, selects internal storage.
     */
    private void setStorageState(final int storageState){
        if (storageState == 3) { // sd card storage
            mSdCardStorage = true;
        } else { // internal storage
            mSdCardStorage = false;
        }
    }

    private void setSortClickListener(final View view) {

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Log.d(TAG, "Sort button clicked");
                // create popup menu displayed on click
                final FilterSortPopup sortPopupMenu = new FilterSortPopup(ReadyNowStorageActivity.this);

                // creating the two sort order items
                FilterItemPreloaded nameFilterItem = new FilterItemPreloaded(getString(R.string.name));
                FilterItemPreloaded sizeFilterItem = new FilterItemPreloaded(getString(R.string.size));

                // adding them in the FilterItemCreator
                final FilterItemCreator fiCreator = new SortItemCreator(nameFilterItem, sizeFilterItem);
                sortPopupMenu.setMenuCreator(fiCreator);

                Log.d(TAG, "titleSorted? =" + mTitleSorted);
                // The current sort order is placed first, e.g. after a size sort the list reads
                // Size, Name.
                if (mTitleSorted) { // by current default Sort order put the choice at top
                    Log.d(TAG, "defaulting to NAME sorting");
                    sortPopupMenu.setSortItems(new FilterItemPreloaded[] { nameFilterItem, sizeFilterItem });
                }
                else {
                    Log.d(TAG, "defaulting to SIZE sorting");
                    sortPopupMenu.setSortItems(new FilterItemPreloaded[] { sizeFilterItem, nameFilterItem });
                }
                //This method handles the click listener of the menu item
                sortPopupMenu.setSortChangedListener(new FilterSortPopup.SortItemChangedListener() {
                    @Override
                    public void onSortItemChanged(final FilterItem item){
                        // Compared against the name item's own, possibly translated, title. Any
                        // other title falls through to size sort.
                        final String sortOrder = (String)item.getTitle();
                        Log.d(TAG, "item " +sortOrder );
                        // The comparison is made against the same localized string used to build
                        // the name item, so it keeps working in any locale.
                        if (sortOrder.equals(getString(R.string.name))) {
                            // Null args make onCreateLoader fall back to title ascending, which is
                            // the same result restartLoader gets with mTitleSorted true.
                            getLoaderManager().restartLoader(LOADER_ID, null, ReadyNowStorageActivity.this);
                            mTitleSorted = true;

                        }
                        else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(AFFIRM_TITLE_SORT_ORDER_BUNDLE_KEY, false);
                            // A false flag makes onCreateLoader sort by downloaded_size ascending.
                            getLoaderManager().restartLoader(LOADER_ID, bundle, ReadyNowStorageActivity.this);
                            mTitleSorted = false;
                        }
                        sortPopupMenu.dismiss();
                    }
                });

                sortPopupMenu.showAsDropDown(v);
            }
        });
    }

    /**
     * Entering bulk edit swaps the select button for the trash button, drops any earlier selection
     * and rebinds the visible rows so that they show unchecked checkboxes.
     */
    private void setBulkEditClickListener(final View view) {
        //set the click listener for the bulk edit button
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // called when the 'select' button is clicked
                // Before the first load there is no list to select from.
                if (mContentAdapter == null) {
                    // Nothing is selectable until onLoadFinished has created the adapter.
                    return;
                }

                v.setVisibility(View.GONE);
                mContentAdapter.setBulkEdit(true);
                mDeleteSet.clear();
                mContentListView.invalidateViews();

                mTrashButtonImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Leaving bulk edit always restores the select button. With an empty selection the rows are
     * rebound at once to hide their checkboxes; otherwise the list is not invalidated here, so the
     * checked boxes are still there for disableSelectedRows to read if the user confirms.
     */
    private void setDeleteClickListener(final View view) {
        //set the click listener for the delete button
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // called when the 'delete' button is clicked after selecting multiple contents
                v.setVisibility(View.GONE);
                // This runs before the dialog, so any rebind from here on hides the checkboxes.
                mContentAdapter.setBulkEdit(false);
                if (!mDeleteSet.isEmpty()) {
                    createAndShowDeleteDialog();
                } else {
                    Log.d(TAG, "no contents selected for delete");
                    mContentListView.invalidateViews();
                }
                mBulkEditButtonView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void createAndShowDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (mSdCardStorage) {
            builder.setMessage(R.string.sd_removal_conf_body)
            .setTitle(R.string.sd_removal_conf_title);
        } else {
            builder.setMessage(R.string.internal_removal_conf_body)
            .setTitle(R.string.internal_removal_conf_title);
        }
        // Confirming starts the delete; mDeleteSet is kept until onPostExecute because the task
        // iterates it.
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                deleteSelectedContents();
            }
        });
        // Cancelling drops the whole selection, and the rebind hides the checkboxes because bulk
        // edit is already off.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                Log.d(TAG, "NegativeButton onClick called. Clearing deleteSet and invalidating views");
                mDeleteSet.clear();
                mContentListView.invalidateViews();
                Log.d(TAG, "Cleared deleteSet and invalidated views");
            }
        });
        AlertDialog confirmationDialog = builder.create();
        confirmationDialog.setCanceledOnTouchOutside(true);
        confirmationDialog.show();
    }

    /**
     * Rows are greyed on the UI thread before the task starts, while the visible checkboxes still
     * show which items were chosen.
     */
    private void deleteSelectedContents() {
        disableSelectedRows();
        mDeleteTask = new DeleteContentsAsyncTask();
        mDeleteTask.execute();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute runs back on the UI thread, so all
     * view changes are made in onPostExecute.
     */
    private class DeleteContentsAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... arg0) {
            int deleteCount = 0;
            // Count this delete event for metrics (it may not succeed but the user wanted to do it).
            ((RNApplicationInterface) getApplicationContext()).getMetricsManager().reportDeletes(
                    MetricsManager.DELETE_FROM_STORAGE_MANAGER,
                    mDeleteSet.size());

            // Each id is marked in progress first, so rebinds during the delete hide its checkbox.
            // A false result or an exception records the id as failed.
            for (final long contentId : mDeleteSet) {
                Log.d(TAG, "removing content w/ id: " + contentId + " from rncache");
                final boolean notifyClient = false;
                // Marking the id before its removal keeps any rebind during the delete from
                // showing that row's checkbox again.
                mContentAdapter.addDeleteInProgressItem(contentId);
                boolean isRemoved = false;
                try {
                    // Each id is handled on its own, so one failure or exception does not stop the
                    // others; e.g. with 3 selected and 1 returning false, deleteCount ends at 2
                    // and the failed set holds 1 id.
                    isRemoved = mHelper.removeFromCache(contentId, notifyClient, "StorageMgrCleanup");
                    if (isRemoved) {
                        deleteCount++;
                    } else {
                        mDeleteFailedSet.add(contentId);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error removing download " + contentId, e);
                    mDeleteFailedSet.add(contentId);
                }
            }
            // The in-progress marks are dropped once every id has been tried, before the reload in
            // onPostExecute.
            mContentAdapter.clearDeleteSet(); // delete operation is complete, clear it for further use
            Log.d(TAG, deleteCount + " contents deleted");
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.d(TAG, "DeleteContentsAsyncTask onPostExecute called");
            // This must run before mDeleteFailedSet is cleared, since it reads that set to pick
            // which rows to restore.
            enableDeleteFailedRows();
            mDeleteFailedSet.clear();
            // The selection is cleared before the reload so that the rows in the new cursor bind
            // unchecked.
            mDeleteSet.clear();
            restartLoader();
            mContentAdapter.notifyDataSetChanged();
            mContentListView.invalidateViews();
        }

    }

    /**
     * Only the rows currently on screen are changed, identified by their checked checkbox; rows
     * off screen are not touched here.
     */
    private void disableSelectedRows() {

        Log.d(TAG, "Number of items in the listview = " + mContentListView.getChildCount());

        for (int i = 0; i < mContentListView.getChildCount(); i++) {
            View v = mContentListView.getChildAt(i);
            CheckBox cb = (CheckBox) v.findViewById(R.id.select_content);
            if(cb.isChecked()){
                // A row whose checkbox has no tag is logged with id -1.
                Log.d(TAG, "Item with Id : " + (cb.getTag() != null ? (Long) cb.getTag() : -1) + " is selected for deletion, disabling the view");
                cb.setVisibility(View.GONE);

                TextView titleTextView = (TextView) v.findViewById(R.id.content_title);
                TextView sizeTextView = (TextView) v.findViewById(R.id.content_size);
                TextView deleteStatusTextView = (TextView) v.findViewById(R.id.delete_status);

                // Set the text and size colors to gray
                titleTextView.setTextColor(Color.GRAY);
                sizeTextView.setTextColor(Color.GRAY);

                // Show the delete in progress text
                deleteStatusTextView.setText(R.string.deleting);
                deleteStatusTextView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Matches each visible row to a failed id through the content id that bindView stored in the
     * checkbox tag; an untagged row reads as -1 and is skipped.
     */
    private void enableDeleteFailedRows() {

        Log.d(TAG, "Number of items in the listview = " + mContentListView.getChildCount());
        Iterator<Long> iter = mDeleteSet.iterator();
        for (int i = 0; i < mContentListView.getChildCount(); i++) {
            View v = mContentListView.getChildAt(i);
            CheckBox cb = (CheckBox) v.findViewById(R.id.select_content);
            long contentId = cb.getTag() != null ? (Long) cb.getTag() : -1;
            // Failed rows get their checkbox back and a failure label, while the successfully
            // removed rows drop out when the reloaded cursor arrives.
            if (contentId != -1 && mDeleteFailedSet.contains(contentId)) {
                Log.d(TAG, "Item with Id : " + contentId + " could not be deleted, enabling the view" );
                cb.setVisibility(View.VISIBLE);
                TextView titleTextView = (TextView) v.findViewById(R.id.content_title);
                TextView sizeTextView = (TextView) v.findViewById(R.id.content_size);
                TextView deleteStatusTextView = (TextView) v.findViewById(R.id.delete_status);

                // Set the text and size colors to white and gray respectively
                titleTextView.setTextColor(Color.WHITE);
                sizeTextView.setTextColor(Color.GRAY);

                // Show the delete failed text
                deleteStatusTextView.setText(R.string.delete_failed);
                deleteStatusTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restarting replaces the current loader, so the new query picks up the current storage root
     * and sort order.
     */
    private void restartLoader() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AFFIRM_TITLE_SORT_ORDER_BUNDLE_KEY, mTitleSorted);
        getLoaderManager().restartLoader(LOADER_ID, bundle, this);
    }

    /**
     * Called by CachedContentAdapter.bindView so that a recycled row shows the checked state for
     * its own id.
     */
    boolean isSelectedForDelete(final long contentId) {
        return mDeleteSet.contains(contentId);
    }

    /**
     * Expects the CheckBox of a row whose tag holds the Long id set by bindView. Checking the same
     * id twice leaves a single entry, and unchecking an id that is not in the set changes nothing.
     */
    public void onSelectContent(final View view) {

        boolean isSelected = ((CheckBox) view).isChecked();
        Long id  = (Long) view.getTag();

        if(isSelected) {
            Log.d(TAG, "checked view " + id);
            mDeleteSet.add(id);
        } else {
            Log.d(TAG, "UNchecked view " + id);
            mDeleteSet.remove(id);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == LOADER_ID) {
            Log.d(TAG, "onCreateLoader ");
            // Excludes four state values, keeps only rows with more than 0 downloaded bytes and
            // limits the result to a single storage root.
            String selection = "state NOT IN (?, ?, ?, ?)  AND downloaded_size > ? AND storage_root IN (?)";
            String[] selectionArgs;
            // The last argument, 3 or 1, follows the same values that setStorageState reads from
            // the intent.
            if (mSdCardStorage) {
                Log.d(TAG, " querying sdcard storage");
                selectionArgs = new String[] { Integer.toString(10),
                    Integer.toString(13),
                    Integer.toString(14),
                    Integer.toString(25),
                    "0", Integer.toString(3) };
            } else {
                Log.d(TAG, " querying internal storage");
                selectionArgs = new String[] { Integer.toString(10),
                    Integer.toString(13),
                    Integer.toString(14),
                    Integer.toString(25),
                    "0", Integer.toString(1) };
            }
            boolean isSortTitleAscending = true;
            // Null args, as from initLoader or the name sort, default to title ascending.
            if (args != null) {
                isSortTitleAscending = args.getBoolean(AFFIRM_TITLE_SORT_ORDER_BUNDLE_KEY, true);
            }

            String sortOrder;
            if (isSortTitleAscending) {
                sortOrder = "title ASC";
            } else {
                sortOrder = "downloaded_size ASC";
            }
            // A null projection returns every column; the adapter reads _id, title and
            // downloaded_size by name.
            String[] projection = null;
            cursorLoader = new CursorLoader(this, ReadyNowContract.ALL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        if (loader.getId() == LOADER_ID) {
            // The adapter is created lazily on the first result; every later result only swaps the
            // cursor.
            if (mContentAdapter == null) {
                mContentAdapter = new CachedContentAdapter(this, data);
                mContentListView.setAdapter(mContentAdapter);
            }
            mContentAdapter.changeCursor(data);
            mContentAdapter.notifyDataSetChanged();

            // A null cursor or zero rows hides the list and shows the empty view.
            boolean hasItems = data != null && data.getCount() != 0;
                if (!hasItems) {
                    Log.d(TAG, "load finished, no content");
                    mContentListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "load finished with content, redrawing");
                    mEmptyView.setVisibility(View.GONE);
                    mContentListView.setVisibility(View.VISIBLE);
                    mContentListView.invalidateViews();
                }
            }
    }

    /**
     * The adapter keeps its last cursor; a new one replaces it only on the next onLoadFinished.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // do nothing
    }

    /**
     * Supplies the two sort items to the popup; onNavigation always returns a new empty list, so
     * no item opens a sub-level.
     */
    public class SortItemCreator extends FilterItemCreator{

        public SortItemCreator(final FilterItem... items) {
            super(items);
        }

        @Override
        public List<? extends FilterItem> onNavigation(final Stack<FilterItem> filterStack) {
            return new ArrayList<FilterItem>();
        }

    }
}
