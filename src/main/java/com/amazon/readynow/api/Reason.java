/*
 * Pairs a reason code with an optional description and carries the pair between processes as a
 * Parcelable, inside a Status or as the argument of the service's delete call.
 */
package com.amazon.readynow.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why an item is in its state: a code and a description.
 */
public class Reason implements Parcelable {

    private final int mReason;
    private final String mReasonDescription;

    public Reason(int reason, String reasonDescription) {
        mReason = reason;
        mReasonDescription = reasonDescription;
    }

    public int getReason() {
        return mReason;
    }

    public String getReasonDescription() {
        return mReasonDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int is written before the string, and createFromParcel reads them back in that same
        // order; changing the order on only one side garbles every value passed across.
        dest.writeInt(mReason);
        dest.writeString(mReasonDescription);
    }

    public static final Creator<Reason> CREATOR = new Creator<Reason>() {
        @Override
        public Reason createFromParcel(Parcel in) {
            return new Reason(in.readInt(), in.readString());
        }

        @Override
        public Reason[] newArray(int size) {
            return new Reason[size];
        }
    };

    @Override
    public String toString() {
        return "Reason(" + mReason + ", " + mReasonDescription + ")";
    }
}
