/*
 * Runs the recommendation-sync step of a state machine. On entry it checks its preconditions and
 * the marketplace, then starts a background task. That task gets candidates from the aggregator
 * service through ConnectionManager, or from a local JSON file or a built-in list when the
 * application says to skip that call. It turns each candidate into a ReadyNowItem and reconciles
 * the list against every row in the provider, then refreshes the controller's sync-list cursor and
 * moves to the client-connect state. Failures and non-200 responses move to the waiting-schedule
 * state instead, unless the task was cancelled; disable, storage, system-change and exit events
 * cancel it.
 */
package com.amazon.readynowcore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.content.RNProvider;
import com.amazon.readynowcore.util.AmazonAccountUtils;
import com.amazon.readynowcore.util.MetricsManager;
import com.amazon.readynowcore.util.StatesPool;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * The 'syncing with server' state. Fetches the list of current
 * recommendations from the server.
 */
public class ServerSyncState extends RNState {

	private static final String TAG = "ReadyNowCore:ServerSyncState";

	private static final int RESPONSE_OK = 200;
	private static final int TIMEOUT = 15000;
	private static final String JSON="application/json";
	private static final String UTF_8 = "UTF-8";

	/**
	 * Asset name that getJsonRequest reads as the template for a cache-refresh request.
	 */
	private static final String cacheRequestJsonFilename = "checkForCacheRefresh_v1.json";

	/**
	 * Written into every request built by getJsonRequest, replacing whatever version the asset
	 * holds.
	 */
	private static final int AGGREGATOR_MINOR_VERSION = 1;

	/**
	 * Set once in the constructor from the application interface; used for the marketplace check
	 * and to map a candidate's directed user id to a profile id.
	 */
	AmazonAccountUtils mAccountUtils = null;

	/**
	 * Holds the running sync, if any; onEnter requires it to be null, and only onExit sets it back
	 * to null, so the handlers that just cancel leave it set until onExit runs.
	 */
	UpdateRecommendationsAsyncTask mUpdateRecommendationsTask;
	
	/**
	 * Field initializers run after super(context), so this relies on RNState's constructor having
	 * already set mContext.
	 */
	private ContentResolver mResolver = mContext.getContentResolver();

	/**
	 * Also relies on mRNApplicationInterface being set by the superclass constructor.
	 */
	ServerSyncState(Context context) {
		super(context);
		mAccountUtils = mRNApplicationInterface.getAmazonAccountUtils();
	}

	/**
	 * checkState enforces that no task survives from an earlier entry and that the controller has
	 * a refresh type to sync with.
	 */
	public void onEnter() {
		Log.i(TAG, "Ready Now in Sync State");

		checkState(mUpdateRecommendationsTask == null, "mUpdateRecommendationsTask is not null");
		checkState(mController.getRefreshRequestType() != null, "refreshType is null when not expected");

		// An unsupported marketplace skips the fetch entirely and goes straight back to the
		// waiting-schedule state.
		if(!mAccountUtils.isSupportedMarketplaceId(mRNApplicationInterface.getMarketplaceId())) {
			Log.w(TAG, "Not supported marketplace, abort entering sync state");
			scheduleTransition(mController.getWaitingScheduleState());
		} else {
			mUpdateRecommendationsTask =
					new UpdateRecommendationsAsyncTask(
							mController.getRefreshRequestType());
			// The thread-pool executor lets this task run alongside other AsyncTasks instead of
			// queuing behind them on the default serial executor.
			mUpdateRecommendationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/* Ignore. */
	@Override
	public void onStatusUpdated(com.amazon.readynow.api.Status status, int rnId, boolean databaseUpdateSuccessful) {
	}

	/** If a sync is happening, cancel it, then move to Disabled state. */
	@Override
	public void onDisabled() {
		// cancel(true) only flags the task and may interrupt its thread; the task stops at its
		// next isCancelled check, and the field stays set until onExit.
		if (mUpdateRecommendationsTask != null){
			mUpdateRecommendationsTask.cancel(true);
		}
		scheduleTransition(mController.getDisabledState());
	}

	/**
	 * If a sync is happening, cancel it, then move to Low Storage state.
	 */
	@Override
	public void onCacheLimitReached() {
		if (mUpdateRecommendationsTask != null){
			mUpdateRecommendationsTask.cancel(true);
		}
		scheduleTransition(mController.getLowStorageState());
	}

	@Override
	public void onStorageCleanupRequest() {
		if (mUpdateRecommendationsTask != null){
			mUpdateRecommendationsTask.cancel(true);
		}
		scheduleTransition(mController.getRequestStorageState());
	}

	@Override
	public void onIdleSyncScheduled() {
		Log.i(TAG, "onIdleSyncScheduled while in ServerSyncState. Do nothing");
	}

	@Override
	public void onExit() {
		Log.i(TAG, "Ready Now leaving Sync State");
		if (mUpdateRecommendationsTask != null) {
			mUpdateRecommendationsTask.cancel(true);
			mUpdateRecommendationsTask = null;
		}
	}

	/** On a system state change, cancel sync and reschedule. */
	@Override
	public void onSystemStateChanged() {
		if (mUpdateRecommendationsTask != null) {
			mUpdateRecommendationsTask.cancel(true);
		}
		scheduleTransition(mController.getWaitingScheduleState());
	}

	@Override
	public void onReleaseLicenseRequest() {
		// a release licenses request received while syncing is cancelled
		Log.w(TAG,  "request to release licenses when in ServerSyncState. should not happen;cancel request");
		mController.cancelAllReleaseLicensesRequests();
	}

	/**
	 * Does the fetch and the database reconciliation off the main thread; one instance is made per
	 * entry into this state, fixed to the refresh type read in onEnter.
	 */
	private class UpdateRecommendationsAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays -1 until a server response or a local load sets it, so a missing server response
		 * compares unequal to RESPONSE_OK and leads to the waiting-schedule state.
		 */
		int mResponseCode = -1;
		CacheRefreshRequest.RefreshType mRefreshType;

		public UpdateRecommendationsAsyncTask(CacheRefreshRequest.RefreshType refreshType) {
			mRefreshType = refreshType;
		}

		protected Void doInBackground(Void... nothing) {
			try {
				if (!isCancelled()) {
					List<ReadyNowItem> itemList = null;
					// skipAggServiceCall is read again below, and that second read decides whether
					// the response code is checked at all.
					if (mRNApplicationInterface.skipAggServiceCall()) {
						itemList = getLocalRecommendations();
					} else {
						itemList = getRecommendations();
					}

					// When the service call is skipped the code check is bypassed, and
					// getLocalRecommendations sets RESPONSE_OK on both its paths anyway. On the
					// server path a null response leaves the list null but the code at -1, so
					// updateDatabase only ever receives a non-null list.
					if (!mRNApplicationInterface.skipAggServiceCall() && getResponseCode() != RESPONSE_OK) {
						// response code is not OK
						Log.i(TAG, "ResponseCode != RESPONSE_OK. Moving to WaitingScheduledState");
						if (!isCancelled()) {
							scheduleTransition(mController.getWaitingScheduleState());
						}
					} 

					else {

					// updateDatabase may return early on cancellation or on a rejected cleanup
					// response; in the second case the task is not cancelled, so the cursor
					// refresh and transition below still run.
					updateDatabase(itemList);
					if (!isCancelled()) {
						// Runs only after the database writes, so the cursor is rebuilt from the
						// reconciled rows for this refresh type.
						mController.getSyncListCursor().updateRecommendationsFromProvider(mRefreshType);
						scheduleTransition(mController.getClientConnectState());
					} else {
						Log.w(TAG,
								"valid recommendations received from Aggregator Service; "
										+ "skip updating synclistCursor, since the Task was cancelled");
					}
				}
		}
		
		else {
			Log.w(TAG, "skip getRecommendations from server, since the Task was cancelled");
		}

		}catch (Exception e) {
			Log.e(TAG, "Encountered an exception trying to fetch recommendations", e);
			if (!isCancelled()) {
				scheduleTransition(mController.getWaitingScheduleState());
			}
		}

	return null;
}

/**
 * Does no cleanup on cancel; the isCancelled checks inside doInBackground decide where work stops.
 */
@Override
protected void onCancelled() {
}

/**
 * The first two flags passed to ConnectionManager are true in every environment except "beta", and
 * the third is always false. A null response leaves the response code at -1 and returns null.
 */
private List<ReadyNowItem> getRecommendations() {

	ConnectionManager connMgr = new ConnectionManager(mContext);

	List<ReadyNowItem> recommendations = null;
	
	CacheRefreshResponse responseJson = connMgr.fetchCacheRefreshResponse(mContext, mRefreshType,
			!mRNApplicationInterface.getEnvironment().equals("beta"),
			!mRNApplicationInterface.getEnvironment().equals("beta"),
			false);
	
	if(null != responseJson) {
		setResponseCode(responseJson.getResponseCode());				
		recommendations = getReadyNowItems(responseJson);
	}
	
	Log.i(TAG, "total number of recommendations from server : " + 
			((recommendations != null)?recommendations.size():0));

	return recommendations;
}

private void setResponseCode(int responseCode) {
	Log.i(TAG, "UpdateRecommendationsAsyncTask responseCode being set to : " + responseCode);
	mResponseCode = responseCode;
}

private int getResponseCode() {
	return mResponseCode;
}

/**
 * Builds one item per non-null candidate; a null response or null candidate array yields an empty
 * list, never null. Each item gets the current time as creation time, owner uid -1, state 1, and
 * reason -1 with an empty description.
 */
public List<ReadyNowItem> getReadyNowItems(CacheRefreshResponse response) {

	 CacheRefreshResponse.CacheCandidate[] cacheCandidates = null;
	 ArrayList<ReadyNowItem> readyNowItemList = new ArrayList<ReadyNowItem>();
	 
	 if(null != response) {
	 	cacheCandidates = response.getCandidateList();
	 }

	if(cacheCandidates != null) {

		Log.i(TAG, "cacheCandidates size : " + cacheCandidates.length);

		for(CacheRefreshResponse.CacheCandidate cacheCandidate : cacheCandidates) {
			
			if(null == cacheCandidate) {
				continue;
			}
			
			int strength = (int)cacheCandidate.getCandidateScore();
			boolean candidateCacheable = Boolean.parseBoolean(cacheCandidate.getCandidateCacheable());

			ReadyNowItem readyNowItem = new ReadyNowItem();
			// The profile id becomes the user id, which together with the ASIN forms the row key
			// used by updateDatabase.
			readyNowItem.setUserId(mAccountUtils.getProfileId(cacheCandidate.getCandidateUser()));
			readyNowItem.setDirectedID(cacheCandidate.getCandidateUser());
			readyNowItem.setOwnerUid(-1);
			readyNowItem.setCreationTime(System.currentTimeMillis());
			readyNowItem.setAsin(cacheCandidate.getCandidateASIN());

			String mimeType;
            Constants.ContentType candidateType = cacheCandidate.getCandidateType();
            // A null candidate type leaves the mime type unset; any type other than the three
            // listed falls back to the movie mime type.
            if(candidateType != null)
            {
                if (candidateType.equals(Constants.ContentType.VIDEO)) {
                    mimeType = "mime_type_movie";
                } else if  (candidateType.equals(Constants.ContentType.APPS)) {
                    mimeType = "mime_type_games";
                } else if  (candidateType.equals(Constants.ContentType.BOOKS)) {
                    mimeType = "mime_type_books";
                } else
                	mimeType = "mime_type_movie";
                readyNowItem.setMimeType(mimeType);
            }

		// file size comes as a number followed by a two-letter unit, e.g. "12MB"
		String sizeStr = cacheCandidate.getCandidateFilesize();
		// The last two characters are the unit and the rest is the number: "12MB" gives 12 ×
		// 1000000 = 12000000, "500KB" gives 500000, and any other unit, such as "3GB", leaves the
		// bare number 3.
		int sizeStringLen = sizeStr.length();
		int measureUnitInitIndex = sizeStringLen - 2;
		String measureUnit = sizeStr.substring(measureUnitInitIndex);
		long sizeVal = -1L;
		String sizeNumber = sizeStr.substring(0, measureUnitInitIndex);

		// A number that fails to parse leaves -1, which the unit step below still scales, so
		// "abcKB" gives -1000.
		try {
			sizeVal = Long.parseLong(sizeNumber);
		} catch (NumberFormatException nfe) {
			Log.e(TAG, "InvalidFileSize ", nfe);
		}

		if(measureUnit.equalsIgnoreCase("MB")) {
			sizeVal = sizeVal * 1000000;
		} else if (measureUnit.equalsIgnoreCase("KB")) {
			sizeVal = sizeVal * 1000;
		}


		readyNowItem.setTotalSize(sizeVal);
		readyNowItem.setDownloadedSize(0L);
		readyNowItem.setRecommendationStrength(strength);
		readyNowItem.setTitle(cacheCandidate.getCandidateTitle());

		Constants.PartitionType partitionType = cacheCandidate.getCandidatePartitionType();
		
		// Anything other than REMOVABLE, including a null partition type, gives root 1; REMOVABLE
		// gives 3. The same root feeds both the storage location and the stored root.
		int root = 1;
		if (partitionType != null) {
			if (partitionType.equals(Constants.PartitionType.FIXED))
				root = 1;
			else if (partitionType.equals(Constants.PartitionType.REMOVABLE))
				root = 3;
		} else {
			Log.e(TAG, "Aggregator did not return a valid storage root for asin : "+ 
			readyNowItem.getAsin());
		}
		
		// The storage location is created for the item's ASIN and profile id before any database
		// row exists for it.
		readyNowItem.setStorageLocation(
				mRNApplicationInterface.getRNHelper().createStorageLocationWithPermissions(
						root, readyNowItem.getAsin(), readyNowItem.getUserId()));
		readyNowItem.setStorageRoot(root);
		readyNowItem.setState(1);
		readyNowItem.setReason(-1);
		readyNowItem.setReasonDescription("");

	    readyNowItemList.add(readyNowItem);
		
		Log.i(TAG, "readynow item added to list");
		}
	}
	
	return readyNowItemList;
}

/**
 * Loads the request template from assets with Jackson, then stamps a session id taken from the
 * current time in milliseconds and the minor version. If the asset can't be opened or parsed, the
 * IOException is logged and null is returned.
 */
public CacheRefreshRequest getJsonRequest() {
	
	AssetManager am = mContext.getAssets();
	ObjectMapper mapper = new ObjectMapper();
	InputStream is = null;

	CacheRefreshRequest requestObject = null;
	
	try {
		is = am.open(cacheRequestJsonFilename);

		requestObject = mapper.readValue(is, CacheRefreshRequest.class);

		long sessionId = System.currentTimeMillis();
		requestObject.setSession(""+sessionId);
		Log.i(TAG, "changing sessionId in request to : " + sessionId);
		requestObject.setVersion(AGGREGATOR_MINOR_VERSION);

	} catch (IOException e) {
		Log.w("ReadyNowCore", "exception loading request json", e);
	}
	return requestObject;
}

/** Stored and recommended rows match by ASIN and user id, the pair the table keeps unique. */
private String rowKey(ReadyNowItem item) {
	return item.getAsin() + "/" + item.getUserId();
}

/**
 * Reconciles the provider with the new list in five passes. First it takes a snapshot of all rows
 * keyed by rowKey, and for CLEANUP it rejects any response that would add a row. Then it inserts
 * new items and drops re-recommended ones from the snapshot, marks the rows left in the snapshot,
 * and resets the re-recommended refreshable rows. Writes from earlier passes are kept if a cancel
 * check returns early.
 */
public void updateDatabase(List<ReadyNowItem> newRecItems) {

	final HashMap<String, ReadyNowItem> delFromService = new HashMap<>();
	// Queries all rows with no selection; a null cursor leaves the snapshot empty, so every
	// recommended item is inserted and nothing is marked.
	Cursor cursor = mResolver.query(ReadyNowContract.ALL_CONTENT_URI, null, null, null, null);
	if (cursor != null) {
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body is skipped.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Returning here leaves the database untouched, because nothing has been written yet.
			if (isCancelled()) {
				cursor.close();
				return;
			}

			int state = RNProvider.getIntOrZero(cursor, "state");

			final ReadyNowItem existItem = new ReadyNowItem();
			final String asin = RNProvider.getStringOrNull(cursor, "asin");
			existItem.setAsin(asin);
			existItem.setId(RNProvider.getIntOrZero(cursor, "_id"));
			existItem.setUserId(RNProvider.getIntOrZero(cursor, "user_id"));
			existItem.setOwnerUid(RNProvider.getIntOrZero(cursor, "owner_uid"));
			existItem.setState(state);
			existItem.setStorageRoot(RNProvider.getIntOrZero(cursor, "storage_root"));
			existItem.setStorageLocation(RNProvider.getStringOrNull(cursor, "storage_path"));
			existItem.setRecommendationStrength(RNProvider.getIntOrZero(cursor, "recommendation_strength"));
			existItem.setReason(RNProvider.getIntOrZero(cursor, "reason"));
			existItem.setReasonDescription(RNProvider.getStringOrNull(cursor, "reason_description"));
			existItem.setTitle(RNProvider.getStringOrNull(cursor, "title"));
			existItem.setMimeType(RNProvider.getStringOrNull(cursor, "mimetype"));
			existItem.setTotalSize(RNProvider.getLongOrZero(cursor, "total_size"));
			existItem.setDownloadedSize(RNProvider.getLongOrZero(cursor, "downloaded_size"));
			existItem.setCachedTime(RNProvider.getLongOrZero(cursor, "cached_time"));
			existItem.setCreationTime(RNProvider.getLongOrZero(cursor, "creation_time"));
			// Each user's row for the same ASIN has its own key.
			delFromService.put(rowKey(existItem), existItem);

			cursor.moveToNext();
		}
		cursor.close();
	}

	// A cleanup response may only name rows that are already stored. One unknown key abandons the
	// whole update before any write: with two stored rows, a list holding one of them plus a new
	// ASIN changes nothing.
	if (mRefreshType == CacheRefreshRequest.RefreshType.CLEANUP) {
		for (ReadyNowItem newItem : newRecItems) {

			final ReadyNowItem existItem = delFromService.get(rowKey(newItem));
			if (existItem == null
					|| existItem.getUserId() != newItem.getUserId()) { //should never enqueue in cleanup request
				Log.e(TAG, "ERROR! Server Response for RefreshType.CLEANUP should not contain an Enqueue item");
				return;
			}
		}
	}

	final HashMap<String, ReadyNowItem> deletedDuplicated = new HashMap<String, ReadyNowItem>();
	// Cancelling mid-loop keeps the inserts already made and skips the marking passes.
	for (ReadyNowItem newItem : newRecItems) {
		if (isCancelled()) {
			return;
		}

		final ReadyNowItem existItem = delFromService.get(rowKey(newItem));
		// Removing the key keeps a re-recommended row out of the marking pass below. A second list
		// entry with the same key then finds no snapshot entry and takes the insert branch.
		if(existItem != null && newItem.getUserId() == existItem.getUserId()) { //service re-recommend the item, then remove from list
			Log.i(TAG, "updateDB, "  + newItem.getAsin() + " rec'd again");
			delFromService.remove(rowKey(newItem));

			final int state = existItem.getState();
            // An existing row in state 25 triggers reportPendingDeleteRecommendedMetrics for its
            // ASIN.
            if (state == 25) {
            	mRNApplicationInterface.getMetricsManager().reportPendingDeleteRecommendedMetrics(existItem.getAsin());
            }
            // Only a FULL_REFRESH queues refreshable rows for the status reset at the end.
            if (StatesPool.REFRESHABLE_CONTENT_STATES.contains(state) && mRefreshType == CacheRefreshRequest.RefreshType.FULL_REFRESH) {
            	deletedDuplicated.put(rowKey(existItem), existItem);
            }
			
		}
		else {
			String reasonStr = newItem.getReasonDescription();
			// Items with no reason description, such as the built-in local list, get
			// "RecommendedByAggSvc" and reason -1 before insert.
			if (reasonStr == null || reasonStr.isEmpty()) {
				newItem.setReasonDescription("RecommendedByAggSvc");
				newItem.setReason(-1);
			}

			ContentValues values = newItem.toContentValues();
			// The provider assigns the row id, so any id already on the item, such as 1 to 10 from
			// the built-in list, is dropped.
			values.remove("_id");
			Uri insert = mResolver.insert(ReadyNowContract.ALL_CONTENT_URI, values);

			// The new id is read back from the returned URI so the item carries its row id; a null
			// URI means the provider did not insert the row, and only a log line records it.
			if (insert != null) {
				long rowId = ContentUris.parseId(insert);
				int intRowId = (int)rowId;
				newItem.setId(intRowId);
			} else {
				Log.i(TAG, "ERROR! asin : " + newItem.getAsin() + " already exists in the database" +
						" for the user : " + newItem.getUserId() + ";the entry will be marked for removal");
			}
		}
	}

	// Rows still in the snapshot were not recommended this time.
	final DatabaseHelper helper = new DatabaseHelper(mContext);
	for (Map.Entry<String, ReadyNowItem> entry : delFromService.entrySet()) {
		if (isCancelled()) {
			return;
		}

		final ReadyNowItem justDeleted = entry.getValue();

		final int state = justDeleted.getState();
		// Rows in a transient consumption or playback state are left alone; every other row gets
		// state 24, plus "NotRecommended" if it has no reason description.
		if (!StatesPool.TRANSIENT_CONSUMPTION_PLAYBACK_STATES.contains(state)) {
			Log.i(TAG, " updateDB for " + justDeleted.getReadyNowId() +" w/ state:24");
			ContentValues values = new ContentValues();
			values.put("state", 24);
			if (justDeleted.getReasonDescription() == null || justDeleted.getReasonDescription().isEmpty()) {
				values.put("reason_description", "NotRecommended");
			}
			helper.updateById(justDeleted.getReadyNowId(), values);

			// report item age to metrics when the item is marked for deletion
			if(StatesPool.isStateMember(StatesPool.COMPLETED_CACHED_ITEMS,justDeleted.getState())) {
				// Only rows in a completed cached state report their age, using the creation and
				// cached times taken from the snapshot.
				mRNApplicationInterface.getMetricsManager().reportEvictedItemAge(MetricsManager.DELETE_FROM_AGG_SERVICE,justDeleted.getCreationTime(),justDeleted.getCachedTime());
			}

			// Every row marked here counts as one delete.
			mRNApplicationInterface.getMetricsManager().reportDeletes(MetricsManager.DELETE_FROM_AGG_SERVICE,1L);
		}
	}

	// This pass has no cancel check; each queued row gets a Status of 1 with Reason(-1,
	// "RecommendedByAggSvc") through updateStatusById.
	for (Map.Entry<String, ReadyNowItem> entry : deletedDuplicated.entrySet()) {

		ReadyNowItem justDeleted = entry.getValue();
		final int user = justDeleted.getUserId();
		Log.i(TAG, " updateDB for " + justDeleted.getReadyNowId() + " w/ user:" + user);
		com.amazon.readynow.api.Status status = new com.amazon.readynow.api.Status(1, new Reason(-1, "RecommendedByAggSvc"));
		helper.updateStatusById(justDeleted.getReadyNowId(), status);
	}
}

/**
 * Reads recommendations from the external-storage file named by
 * RNApplication.localRecommendations, parsed as a CacheRefreshResponse. A missing file or any
 * exception falls through to the built-in list, including a null candidate list hit by the log
 * line. Both paths set RESPONSE_OK, so doInBackground always goes on to updateDatabase with a
 * non-null list.
 */
private List<ReadyNowItem> getLocalRecommendations() {
	File file = new File(Environment.getExternalStorageDirectory(), RNApplication.localRecommendations);
	if (file.exists()) {
		Log.i(TAG, "reading from file in /mnt/sdcard/rnrecs.json");
		String jStr = null;
		CacheRefreshResponse resp = null;
		try {
			InputStream is;
			is = new FileInputStream(file);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			jStr = new String(buffer, "UTF-8");
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

			resp = mapper.readValue(jStr, CacheRefreshResponse.class);
			
			Log.i(TAG, "got local responses " + resp.getCandidateList().length);
			List<ReadyNowItem> recommendations = getReadyNowItems(resp);

			int numberOfRecs = (recommendations != null)?recommendations.size():0;

			Log.i(TAG, "total number of recommendations from client: " + numberOfRecs);
			setResponseCode(RESPONSE_OK);
			return recommendations;
		} catch (Exception e) {
			Log.e(TAG, " catching an exception while trying to open", e);
		}
	}
	// fallback: 10 hard-coded movie items
	ReadyNowItem rnItem1 = new ReadyNowItem();

	// Built-in items all use user id 0, state 1, storage root 1, strength 10, sizes of 1000 out of
	// 1000, and reason 1 with a null description, which updateDatabase replaces with reason -1 and
	// "RecommendedByAggSvc" on insert.
	rnItem1.setId(1);
	rnItem1.setUserId(0);
	rnItem1.setOwnerUid(0);
	rnItem1.setAsin("B00NIZJDQ6");
	rnItem1.setTitle("The Skeleton Twins");
	rnItem1.setTotalSize(1000L);
	rnItem1.setDownloadedSize(1000L);
	rnItem1.setState(1);
	rnItem1.setMimeType("mime_type_movie");
	rnItem1.setStorageLocation(null);
	rnItem1.setStorageRoot(1);
	rnItem1.setRecommendationStrength(10);

	rnItem1.setReason(1);
	rnItem1.setReasonDescription(null);

	ReadyNowItem rnItem2 = new ReadyNowItem();
	rnItem2.setId(2);
	rnItem2.setUserId(0);
	rnItem2.setOwnerUid(0);
	rnItem2.setAsin("B00AHSIQWE");
	rnItem2.setTitle("The Dark Knight Rises");
	rnItem2.setTotalSize(1000L);
	rnItem2.setDownloadedSize(1000L);
	rnItem2.setState(1);
	rnItem2.setMimeType("mime_type_movie");
	rnItem2.setStorageLocation(null);
	rnItem2.setStorageRoot(1);
	rnItem2.setRecommendationStrength(10);

	rnItem2.setReason(1);
	rnItem2.setReasonDescription(null);

	ReadyNowItem rnItem3 = new ReadyNowItem();
	rnItem3.setId(3);
	rnItem3.setUserId(0);
	rnItem3.setOwnerUid(0);
	rnItem3.setAsin("B00MILGKPI");
	rnItem3.setTitle("Teenage Mutant Ninja Turtles");
	rnItem3.setTotalSize(1000L);
	rnItem3.setDownloadedSize(1000L);
	rnItem3.setState(1);
	rnItem3.setMimeType("mime_type_movie");
	rnItem3.setStorageLocation(null);
	rnItem3.setStorageRoot(1);
	rnItem3.setRecommendationStrength(10);

	rnItem3.setReason(1);
	rnItem3.setReasonDescription(null);

	ReadyNowItem rnItem4 = new ReadyNowItem();
	rnItem4.setId(4);
	rnItem4.setUserId(0);
	rnItem4.setOwnerUid(0);
	rnItem4.setAsin("B001NIYS0G");
	rnItem4.setTitle("The 40-Year-Old Virgin (Unrated)");
	rnItem4.setTotalSize(1000L);
	rnItem4.setDownloadedSize(1000L);
	rnItem4.setState(1);
	rnItem4.setMimeType("mime_type_movie");
	rnItem4.setStorageLocation(null);
	rnItem4.setStorageRoot(1);
	rnItem4.setRecommendationStrength(10);

	rnItem4.setReason(1);
	rnItem4.setReasonDescription(null);

	ReadyNowItem rnItem5 = new ReadyNowItem();
	rnItem5.setId(5);
	rnItem5.setUserId(0);
	rnItem5.setOwnerUid(0);
	rnItem5.setAsin("B000M0QMM8");
	rnItem5.setTitle("Space Jam");
	rnItem5.setTotalSize(1000L);
	rnItem5.setDownloadedSize(1000L);
	rnItem5.setState(1);
	rnItem5.setMimeType("mime_type_movie");
	rnItem5.setStorageLocation(null);
	rnItem5.setStorageRoot(1);
	rnItem5.setRecommendationStrength(10);

	rnItem5.setReason(1);
	rnItem5.setReasonDescription(null);

	ReadyNowItem rnItem6 = new ReadyNowItem();
	rnItem6.setId(6);
	rnItem6.setUserId(0);
	rnItem6.setOwnerUid(0);
	rnItem6.setAsin("B001O6W9QC");
	rnItem6.setTitle("Tropic Thunder");
	rnItem6.setTotalSize(1000L);
	rnItem6.setDownloadedSize(1000L);
	rnItem6.setState(1);
	rnItem6.setMimeType("mime_type_movie");
	rnItem6.setStorageLocation(null);
	rnItem6.setStorageRoot(1);
	rnItem6.setRecommendationStrength(10);

	rnItem6.setReason(1);
	rnItem6.setReasonDescription(null);

	ReadyNowItem rnItem7 = new ReadyNowItem();
	rnItem7.setId(7);
	rnItem7.setUserId(0);
	rnItem7.setOwnerUid(0);
	rnItem7.setAsin("B007V4LBLU");
	rnItem7.setTitle("Trainspotting - Collector's Edition");
	rnItem7.setTotalSize(1000L);
	rnItem7.setDownloadedSize(1000L);
	rnItem7.setState(1);
	rnItem7.setMimeType("mime_type_movie");
	rnItem7.setStorageLocation(null);
	rnItem7.setStorageRoot(1);
	rnItem7.setRecommendationStrength(10);

	rnItem7.setReason(1);
	rnItem7.setReasonDescription(null);

	ReadyNowItem rnItem8 = new ReadyNowItem();
	rnItem8.setId(8);
	rnItem8.setUserId(0);
	rnItem8.setOwnerUid(0);
	rnItem8.setAsin("B003OUO6UI");
	rnItem8.setTitle("Godzilla: King of the Monsters");
	rnItem8.setTotalSize(1000L);
	rnItem8.setDownloadedSize(1000L);
	rnItem8.setState(1);
	rnItem8.setMimeType("mime_type_movie");
	rnItem8.setStorageLocation(null);
	rnItem8.setStorageRoot(1);
	rnItem8.setRecommendationStrength(10);

	rnItem8.setReason(1);
	rnItem8.setReasonDescription(null);

	ReadyNowItem rnItem9 = new ReadyNowItem();
	rnItem9.setId(9);
	rnItem9.setUserId(0);
	rnItem9.setOwnerUid(0);
	rnItem9.setAsin("B007HJ9LXE");
	rnItem9.setTitle("Frida");
	rnItem9.setTotalSize(1000L);
	rnItem9.setDownloadedSize(1000L);
	rnItem9.setState(1);
	rnItem9.setMimeType("mime_type_movie");
	rnItem9.setStorageLocation(null);
	rnItem9.setStorageRoot(1);
	rnItem9.setRecommendationStrength(10);

	rnItem9.setReason(1);
	rnItem9.setReasonDescription(null);


	ReadyNowItem rnItem10 = new ReadyNowItem();
	rnItem10.setId(10);
	rnItem10.setUserId(0);
	rnItem10.setOwnerUid(0);
	rnItem10.setAsin("B0091VU3NS");
	rnItem10.setTitle("The Blair Witch Project");
	rnItem10.setTotalSize(1000L);
	rnItem10.setDownloadedSize(1000L);
	rnItem10.setState(1);
	rnItem10.setMimeType("mime_type_movie");
	rnItem10.setStorageLocation(null);
	rnItem10.setStorageRoot(1);
	rnItem10.setRecommendationStrength(10);

	rnItem10.setReason(1);
	rnItem10.setReasonDescription(null);

	// Marks the built-in list as a successful response, so the caller goes on to update the
	// database and move to the client-connect state.
	setResponseCode(RESPONSE_OK);
	return new ArrayList<ReadyNowItem>(Arrays.asList(rnItem1, rnItem2, rnItem3, rnItem4, rnItem5,
			rnItem6, rnItem7, rnItem8, rnItem9, rnItem10));
}
}

}
