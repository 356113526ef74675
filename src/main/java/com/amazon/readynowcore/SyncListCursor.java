package com.amazon.readynowcore;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynow.api.content.SqlSelection;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.content.RNProvider;
import com.amazon.readynowcore.util.StatesPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the list of items obtained from the provider during a sync, segmented by
 * MIME type. Only MIME types present in {@link #TypeToClientMap} are kept.
 */
public class SyncListCursor {

    /**
     * The keys are the only MIME types that updateRecommendations keeps. Items of any other type
     * are logged and dropped. The map is public and static, so any entry added to it widens that
     * set for every cursor.
     */
    public static HashMap<String, ComponentName> TypeToClientMap = new HashMap<String, ComponentName>();

    /**
     * Maps each supported MIME type to the client service handling it.
     */
    static {
        TypeToClientMap.put("mime_type_movie", new ComponentName(
                "com.amazon.readynow.demo",
                "com.amazon.readynow.demo.ReadyNowClientServiceDemo"));
        TypeToClientMap.put("mime_type_demo", new ComponentName(
                "com.amazon.readynow.demo",
                "com.amazon.readynow.demo.ReadyNowClientServiceDemo"));
        TypeToClientMap.put("mime_type_movie", new ComponentName(
                "com.amazon.readynow.demo",
                "com.amazon.readynow.demo.ReadyNowClientServiceDemo"));
    }

    /**
     * Inner class provides structure for holding a specific sync list
     */
    public class ItemList {
        /**
         * This is a one-ahead iterator. The following item is fetched in advance, so hasNextItem
         * and peekNextItem answer without advancing, and a null mNextItem marks the end.
         */
        private List<ReadyNowItem> mList;
        private Iterator<ReadyNowItem> mListIter;
        private ReadyNowItem mNextItem;
        private ReadyNowItem mCurrentItem;

        /**
         * The list must not be null. An empty list leaves mNextItem null, so hasNextItem is false
         * from the start.
         */
        public ItemList(List<ReadyNowItem> list) {
            mList = list;
            mListIter = mList.iterator();
            if (mListIter.hasNext()) {
                mNextItem = mListIter.next();
            } else {
                // empty list
                mNextItem = null;
            }
        }

        /**
         * Iterate to the next item in the list. Throws if attempting to iterate beyond end of list.
         * @return ReadyNowItem
         */
        public ReadyNowItem nextItem() {

            // Callers check hasNextItem first. This throws instead of returning null at the end.
            if (mNextItem == null) {
                throw new UnsupportedOperationException("Error: attempting to iterate beyond end of ItemList");
            }

            // The prefetched item becomes current before the next one is read. After the last
            // call, getCurrentItem still returns the final item while hasNextItem is false. A null
            // element inside the list reads as the end of the list.
            mCurrentItem = mNextItem;
            if (mListIter.hasNext()) {
                mNextItem = mListIter.next();
            } else {
                mNextItem = null;
            }

            return mCurrentItem;
        }

        /**
         * Determine whether there are any more items in the list
         * @return boolean
         */
        boolean hasNextItem() {
            return mNextItem != null;
        }

        /**
         * Get the current item of the list without advancing/iterating the list
         * Will be null before any iteration has occurred.
         * @return ReadyNowItem
         */
        ReadyNowItem getCurrentItem() {
            return mCurrentItem;
        }

        /**
         * Get the next item of the list without advancing/iterating the list
         * Will be null once the last item in the list has been retrieved.
         * @return ReadyNowItem
         */
        private ReadyNowItem peekNextItem () {
            return mNextItem;
        }
    }

    /**
     * The LinkedHashMap fixes the type order for mTypeIter. That order comes from iterating a
     * HashMap, though, so it follows neither item order nor query order.
     */
    protected LinkedHashMap<String, ItemList>mMap;
    protected Iterator<String> mTypeIter;
    protected String mCurrentType;
    protected List<ReadyNowItem> mRawItemList;
    private Context mContext;

    public final static String TAG = "ReadyNowSyncListCursor";

    public SyncListCursor(Context context) {
        mContext = context;
    }

    /**
     * Update list of recommendations from the provider
     */

    public void updateRecommendationsFromProvider(CacheRefreshRequest.RefreshType refreshType) {
        ContentResolver cr  = mContext.getContentResolver();
        List<ReadyNowItem> itemList = new ArrayList<ReadyNowItem>();

        DatabaseHelper dbHelper = new DatabaseHelper(mContext);

        //get all items with ACTIONABLE_DEQUEUE_CONTENT_STATES states
        List<Integer> itemStates = new ArrayList<Integer>();
        // Dequeue states are always gathered. Enqueue states are added only on a full refresh, so
        // any other refresh type collects only items that map to the dequeue download state.
        itemStates.addAll(StatesPool.ACTIONABLE_DEQUEUE_CONTENT_STATES);
        //get all items with ACTIONABLE_ENQUEUE_CONTENT_STATES states
        if (refreshType == CacheRefreshRequest.RefreshType.FULL_REFRESH) {
            itemStates.addAll(StatesPool.ACTIONABLE_ENQUEUE_CONTENT_STATES);
        }

        SqlSelection sqlSel = dbHelper.getSqlSelection(
                itemStates.toArray(new Integer[itemStates.size()]));

        // order the results by state, descending
        String orderBy = "state" + " DESC";

        // Rows arrive sorted by state, highest first. Each per-type list keeps that order, because
        // items are appended in row order.
        Cursor cursor = cr.query(ReadyNowContract.ALL_CONTENT_URI, null, sqlSel.getSelection(), sqlSel.getParameters(), orderBy);

        // A null cursor yields an empty list. That list still goes through updateRecommendations
        // and replaces the previous map with an empty one.
        if (cursor != null) {
            Log.i(TAG, "slc, queried " + cursor.getCount() + " entries");
            // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
            // never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String asin;
                ReadyNowItem cacheItem = new ReadyNowItem();
                asin = RNProvider.getStringOrNull(cursor, "asin");
                cacheItem.setAsin(asin);
                cacheItem.setId(RNProvider.getIntOrZero(cursor, "_id"));
                cacheItem.setUserId(RNProvider.getIntOrZero(cursor, "user_id"));
                cacheItem.setOwnerUid(RNProvider.getIntOrZero(cursor, "owner_uid"));
                cacheItem.setDirectedID(RNProvider.getStringOrNull(cursor, "directedId"));
                cacheItem.setClientId(RNProvider.getStringOrNull(cursor, "cliend_id"));
                cacheItem.setState(RNProvider.getIntOrZero(cursor, "state"));
                cacheItem.setStorageRoot(RNProvider.getIntOrZero(cursor, "storage_root"));
                cacheItem.setStorageLocation(RNProvider.getStringOrNull(cursor, "storage_path"));
                cacheItem.setRecommendationStrength(RNProvider.getIntOrZero(cursor, "recommendation_strength"));
                cacheItem.setReason(RNProvider.getIntOrZero(cursor, "reason"));
                cacheItem.setReasonDescription(RNProvider.getStringOrNull(cursor, "reason_description"));
                cacheItem.setTitle(RNProvider.getStringOrNull(cursor, "title"));
                cacheItem.setMimeType(RNProvider.getStringOrNull(cursor , "mimetype"));
                cacheItem.setTotalSize(RNProvider.getLongOrZero(cursor, "total_size"));
                cacheItem.setDownloadedSize(RNProvider.getLongOrZero(cursor, "downloaded_size"));
                itemList.add(cacheItem);
                // getting the asin just for logging. It should not be used anywhere except log.
                Log.i(TAG, "slc, " + cacheItem.getReadyNowId() +" asin:"+asin+" added to itemList with state: " + cacheItem.getState());
                cursor.moveToNext();
            }
            cursor.close();
        }
        updateRecommendations(itemList);
    }

    /**
     * Updates the list based on the passed in update list
     * @param itemList items to group by MIME type
     */
    protected void updateRecommendations(List<ReadyNowItem>itemList) {
        // first save the raw item list
        mRawItemList = itemList;

        // The map is regenerated each time a new list is received, grouped by supported MIME type.
        mMap = new LinkedHashMap<String, ItemList>();

        // Loop through everything and pull out the mappings we support
        Set<String> mimeKeySet = SyncListCursor.TypeToClientMap.keySet();

        // Items are grouped here before any ItemList is built. A list is created only for a
        // supported type, so every item of an unsupported type is logged separately. An item with
        // a null MIME type is also dropped, unless the map has a null key.
        HashMap<String, List<ReadyNowItem>> typeMap = new HashMap<String, List<ReadyNowItem>>();

        for(ReadyNowItem item : itemList) {
            String itemType = item.getMimeType();
            List<ReadyNowItem> typeItems = typeMap.get(itemType);
            if (typeItems != null) {
                typeItems.add(item);
            } else {
                // There's no list for this type yet. Create a list if it is a supported type, and add item to the new list
                if (mimeKeySet.contains(itemType)) {
                    List<ReadyNowItem> listForType = new ArrayList<ReadyNowItem>();
                    listForType.add(item);
                    typeMap.put(itemType, listForType);
                } else {
                    Log.i(TAG, "Error: update list contains item id "+ item.getReadyNowId() + " with invalid MIME type: " + itemType);
                }
            }
        }

        // Now move all the per-type lists into mMap, making an ItemList for each
        Iterator<Map.Entry<String, List<ReadyNowItem>>> mapIter = typeMap.entrySet().iterator();
        while (mapIter.hasNext()) {
            Map.Entry<String, List<ReadyNowItem>> mapEntry = mapIter.next();
            String mimeType = mapEntry.getKey();
            List<ReadyNowItem> list = mapEntry.getValue();

            // Each ItemList prefetches its first item as it is built.
            mMap.put(mimeType, new ItemList(list));
        }

        // set up for the iteration through the types
        mCurrentType = null;
        // The current type goes back to null. Until nextType is called, getListForCurrentType
        // returns null and getDestStateForNextItem returns null.
        mTypeIter = mMap.keySet().iterator();
    }

    /**
     * This needs updateRecommendations to have run first. Before that, mTypeIter is null and this
     * call fails, while hasNextType safely returns false. Once every type has been returned, this
     * throws.
     */
    public String nextType() {

        if (!mTypeIter.hasNext()) {
            throw new UnsupportedOperationException("Error: attempting to iterate beyond end of SyncList types");
        }

        mCurrentType = mTypeIter.next();
        return mCurrentType;
    }

    boolean hasNextType() {
        return mTypeIter != null && mTypeIter.hasNext();
    }

    public String getCurrentType() {
        return mCurrentType;
    }

    /**
     * Returns null before the first nextType and after resetCursor.
     */
    public SyncListCursor.ItemList getListForCurrentType() {
        SyncListCursor.ItemList list = null;
        if (mCurrentType != null) {
            list = mMap.get(mCurrentType);
        } else {
            Log.i(TAG, "current type null, no list to return");
        }
        return list;
    }

    /**
     * Get the destination state for the next item of the current type without advancing the list
     * @return the queue or dequeue download state, or null if none applies
     */
    RNState getDestStateForNextItem() {

        // Null is returned when no type is current, or when the next item's state is in neither
        // pool.
        RNState destState = null;

        if (mCurrentType != null) {
            // The application context must implement RNApplicationInterface, or this cast throws.
            StateController sController = ((RNApplicationInterface)mContext.getApplicationContext()).getStateController();

            // This is the lookup value used when the current list has no next item.
            int state = -1;
            ItemList list = mMap.get(mCurrentType);
            ReadyNowItem nextItem = list != null? list.peekNextItem() : null;

            if (nextItem != null) {
                state = nextItem.getState();
            }

            // The enqueue pool is checked first, so a state found in both pools maps to the queue
            // download state.
            if (StatesPool.ACTIONABLE_ENQUEUE_CONTENT_STATES.contains(state)) {
                destState = sController.getQueueDownloadState();

            } else if (StatesPool.ACTIONABLE_DEQUEUE_CONTENT_STATES.contains(state)) {
                destState = sController.getDequeueDownloadState();
            } else {
                Log.i(TAG, "Error: Destination state requested for unexpected content state: " + state);
            }
        }

        return destState;
    }

    /**
     * resets the sync list cursor for new sync list
     */
    void resetCursor() {
        // After this, hasNextType is false and both getListForCurrentType and
        // getDestStateForNextItem return null, until updateRecommendations runs again.
        mRawItemList = null;
        mMap = null;
        mTypeIter = null;
        mCurrentType = null;
    }
}
