/*
 * Bundles an item state, an optional Reason and a downloaded byte count, and moves them between
 * processes as a Parcelable or into a provider update through toContentValues. Its keys "state",
 * "reason", "reason_description" and "downloaded_size" are the same column names ReadyNowItem
 * writes, so the values it produces name columns of an item row.
 */
package com.amazon.readynow.api;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of an item as a client reports it, with its reason and the bytes downloaded so far.
 * A downloaded size of 0 means the size is not reported.
 */
public class Status implements Parcelable {

    private final int mState;
    private final Reason mReason;
    private final long mDownloadedSize;

    public Status(int state, Reason reason) {
        // Delegates with a size of 0, which toContentValues then leaves out.
        this(state, reason, 0L);
    }

    public Status(int state, Reason reason, long downloadedSize) {
        mState = state;
        mReason = reason;
        mDownloadedSize = downloadedSize;
    }

    public int getState() {
        return mState;
    }

    public Reason getReason() {
        return mReason;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    /**
     * @return the provider columns this status carries: the state, the reason when there is one
     *         and the downloaded size when it is reported
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("state", mState);
        // With no reason, both reason columns are left absent rather than written as null.
        if (mReason != null) {
            values.put("reason", mReason.getReason());
            values.put("reason_description", mReason.getReasonDescription());
        }
        // Sizes of 0 or below are skipped; for example a Status built as (3, null) yields only the
        // state column.
        if (mDownloadedSize > 0) {
            values.put("downloaded_size", mDownloadedSize);
        }
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mState);
        // writeParcelable records the Reason's class before its fields and also accepts null, so
        // createFromParcel gets null back when no reason was set; the long comes last to match the
        // read order.
        dest.writeParcelable(mReason, flags);
        dest.writeLong(mDownloadedSize);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt(), (Reason) in.readParcelable(Reason.class.getClassLoader()), in.readLong());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    @Override
    public String toString() {
        return "Status(" + mState + ", " + mReason + ", " + mDownloadedSize + ")";
    }
}
