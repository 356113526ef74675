/*
 * Holds one item's fields in memory through plain getters and setters, and turns them into
 * ContentValues keyed by the provider's column names. Fields start at 0 or null and keep those
 * values until set; no setter checks its input.
 */
package com.amazon.readynow.api.content;

import android.content.ContentValues;

/**
 * One cached item, as a row of ReadyNow's content provider.
 */
public class ReadyNowItem {

    /**
     * Read by getReadyNowId, set by setId, and written to the "_id" column.
     */
    private int mId;
    private String mAsin;
    private int mUserId;
    private int mOwnerUid;
    /**
     * Set through setDirectedID and written under the key "directedId".
     */
    private String mDirectedId;
    private String mClientId;
    private int mState;
    private int mStorageRoot;
    /**
     * Written to the "storage_path" column, not to a column named after the field.
     */
    private String mStorageLocation;
    private int mRecommendationStrength;
    private int mReason;
    private String mReasonDescription;
    private String mTitle;
    private String mMimeType;
    /**
     * Total and downloaded sizes are set independently; nothing keeps the downloaded size at or
     * below the total.
     */
    private long mTotalSize;
    private long mDownloadedSize;
    private long mCreationTime;
    private long mCachedTime;

    public ReadyNowItem() {
    }

    public int getReadyNowId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getAsin() {
        return mAsin;
    }

    public void setAsin(String asin) {
        mAsin = asin;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public void setOwnerUid(int ownerUid) {
        mOwnerUid = ownerUid;
    }

    public String getDirectedId() {
        return mDirectedId;
    }

    public void setDirectedID(String directedId) {
        mDirectedId = directedId;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getStorageRoot() {
        return mStorageRoot;
    }

    public void setStorageRoot(int storageRoot) {
        mStorageRoot = storageRoot;
    }

    public String getStorageLocation() {
        return mStorageLocation;
    }

    public void setStorageLocation(String storageLocation) {
        mStorageLocation = storageLocation;
    }

    public void setRecommendationStrength(int recommendationStrength) {
        mRecommendationStrength = recommendationStrength;
    }

    public void setReason(int reason) {
        mReason = reason;
    }

    public String getReasonDescription() {
        return mReasonDescription;
    }

    public void setReasonDescription(String reasonDescription) {
        mReasonDescription = reasonDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        mDownloadedSize = downloadedSize;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public void setCreationTime(long creationTime) {
        mCreationTime = creationTime;
    }

    public long getCachedTime() {
        return mCachedTime;
    }

    public void setCachedTime(long cachedTime) {
        mCachedTime = cachedTime;
    }

    /** @return the item as a provider row, its id included */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Every field is written, unset ones as 0 or null, so using the result for an update
        // replaces every column named here, _id included; Status.toContentValues, by contrast,
        // writes only the state, the reason and the size.
        values.put("_id", mId);
        values.put("asin", mAsin);
        values.put("user_id", mUserId);
        values.put("owner_uid", mOwnerUid);
        values.put("directedId", mDirectedId);
        values.put("cliend_id", mClientId);
        values.put("state", mState);
        values.put("storage_root", mStorageRoot);
        // The key names do not always follow the field names: mStorageLocation goes under
        // "storage_path" and mMimeType under "mimetype".
        values.put("storage_path", mStorageLocation);
        values.put("recommendation_strength", mRecommendationStrength);
        values.put("reason", mReason);
        values.put("reason_description", mReasonDescription);
        values.put("title", mTitle);
        values.put("mimetype", mMimeType);
        values.put("total_size", mTotalSize);
        values.put("downloaded_size", mDownloadedSize);
        values.put("creation_time", mCreationTime);
        values.put("cached_time", mCachedTime);
        return values;
    }
}
