/*
 * Holds an outcome type and an optional error code parsed from a Bundle. The private constructor
 * makes fromBundle the only way to build one.
 */
package com.amazon.avod.sdk;

import android.os.Bundle;

/**
 * The video app's answer to a call: its type and, on failure, an error code.
 */
public class CallResponse {

    private final Constants.CallResponseType mType;
    private final String mErrorCode;

    private CallResponse(final Constants.CallResponseType type, final String errorCode) {
        mType = type;
        mErrorCode = errorCode;
    }

    /** A missing or unknown type reads as FAILURE. */
    public static CallResponse fromBundle(final Bundle bundle) {
        // FAILURE is the default, so a missing key, a null string or an unknown name all end as
        // failure.
        Constants.CallResponseType type = Constants.CallResponseType.FAILURE;
        for (Constants.CallResponseType candidate : Constants.CallResponseType.values()) {
            // Matches the exact, case-sensitive enum name: "SUCCESS" matches but "success" stays
            // FAILURE. The bundle itself must be non-null.
            if (candidate.name().equals(bundle.getString(ParameterKeys.EXTRA_CALL_RESPONSE_TYPE))) {
                type = candidate;
            }
        }
        // The error code is whatever string sits under its key; it is null when absent, on success
        // as well.
        return new CallResponse(type, bundle.getString(ParameterKeys.EXTRA_CALL_ERROR_CODE));
    }

    public Constants.CallResponseType getType() {
        return mType;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
