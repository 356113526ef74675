package com.amazon.readynowcore.activities;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.amazon.readynowcore.R;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows one cached content row per cursor row, read from the "_id", "title" and "downloaded_size"
 * columns. bindView reads from mCursor rather than its cursor argument, so mCursor must always be
 * the cursor the adapter currently holds.
 */
public class CachedContentAdapter extends CursorAdapter {

    private Cursor mCursor;

    private ReadyNowStorageActivity mStorageActivity;
    private Resources mResources;
    private boolean mBulkEdit = false;

    private Set<Long> mDeleteInProgressSet; // items in this set should not show their delete status and select boxes while delete operation progresses

    private static final String TAG = "CachedContentAdapter";

    public CachedContentAdapter(final ReadyNowStorageActivity storageActivity,
            final Cursor c) {
        super(storageActivity, c);

        this.mStorageActivity = storageActivity;
        this.mCursor = c;
        this.mResources = storageActivity.getResources();
        // Concurrent because the activity's delete task adds ids from a background thread while
        // bindView reads them on the UI thread.
        mDeleteInProgressSet = Collections.newSetFromMap(
                new ConcurrentHashMap<Long, Boolean>());
    }

    /**
     * Takes effect only when rows are rebound, so callers invalidate the list after changing it.
     */
    public void setBulkEdit(final boolean bulkState) {
        mBulkEdit = bulkState;
    }

    public void addDeleteInProgressItem(final long contentId) {
        mDeleteInProgressSet.add(contentId);
    }

    public void clearDeleteSet() {
        mDeleteInProgressSet.clear();
    }

    /**
     * Keeps mCursor pointing at the adapter's current cursor. Without this, bindView would keep
     * reading the old cursor after a reload.
     */
    @Override
    public void changeCursor(final Cursor cursor) {
        this.mCursor = cursor;
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // With no cursor the recycled view is left exactly as it was, apart from a log line.
        if (mCursor != null) {
            TextView contentTitleView = (TextView) view.findViewById(R.id.content_title);
            TextView contentSizeView = (TextView) view.findViewById(R.id.content_size);
            TextView deleteStatusView = (TextView) view.findViewById(R.id.delete_status);
            CheckBox selectCheckBox = (CheckBox) view.findViewById(R.id.select_content);

            Long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));

            String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));

            // A null or empty title is replaced by the missing-title string, so the row never
            // shows blank.
            if (title == null || title.isEmpty()) {
                title = mResources.getString(R.string.missing_title);
            }
            long size = mCursor.getLong(mCursor.getColumnIndexOrThrow("downloaded_size"));
            String sizeString = Formatter.formatFileSize(context, size);

            contentTitleView.setText(title);
            contentSizeView.setText(sizeString);

            if (mBulkEdit && !mDeleteInProgressSet.contains(id)) { // dont show select check in the delete in progress items which should not be editable again
                selectCheckBox.setVisibility(View.VISIBLE);
                deleteStatusView.setVisibility(View.GONE); // hide delete status view

            } else {
                selectCheckBox.setVisibility(View.GONE);
            }
            // Checked state is set on every bind from the activity's delete set, keyed by the id in
            // the tag, so a recycled row shows its own selection.
            selectCheckBox.setChecked(mStorageActivity.isSelectedForDelete(id));
            selectCheckBox.setTag(id); // store the id in Tag so that selection can be reflected correctly Android ListView recycles views

            Log.d(TAG, "bindView for " + id.toString() + "  setting title:  " + title + " size: " + sizeString);
        } else {
            Log.d(TAG, "bindView, null cursor");
        }
    }

    /**
     * Only inflates the row layout. All data is filled in by bindView, which also runs for
     * recycled rows.
     */
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        Log.d(TAG, "newView");
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.cache_content_item, parent, false);
        return view;
    }
}
