/*
 * Unchecked exception that carries an integer download error code, taken from
 * ParameterKeys.SdkDownloadErrorCodes, next to its message. forErrorCode builds the message from
 * the code through getErrorMessage, while the cause-taking constructor fixes the code itself.
 */
package com.amazon.avod.sdk;

/**
 * Exception that contains which specific error code was encountered while
 * enqueueing a download.
 */
public class EnqueueFailedException extends RuntimeException {
    private final int mErrorCode;
    
    /* package */ EnqueueFailedException(final String message, final int errorCode) {

        super(message);
        mErrorCode = errorCode;
    }
    
    /* package */ EnqueueFailedException(final String message, final Throwable cause) {
        
        super(message, cause);
        // Any wrapped cause is reported as SERVICE_CONNECTION_ERROR, whatever kind of failure the
        // cause was.
        mErrorCode = ParameterKeys.SdkDownloadErrorCodes.SERVICE_CONNECTION_ERROR;
    }
    
    /**
     * @return the error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }
    
    public static EnqueueFailedException forErrorCode(final int errorCode) {
        
        return new EnqueueFailedException(getErrorMessage(errorCode), errorCode);
    }
    
    private static String getErrorMessage(final int errorCode) {

        // Only ERROR_NO_RIGHTS and UNKNOWN_ASIN get their own text; any other code, for example
        // ERROR_DISK_FULL (2), gets the default message.
        switch (errorCode) {
            case ParameterKeys.SdkDownloadErrorCodes.ERROR_NO_RIGHTS:
                return "No rights for content";
            case ParameterKeys.SdkDownloadErrorCodes.UNKNOWN_ASIN:
                return "Bad asin; only episode and movie asins allowed. series, season or offer asin";
            default:
                return "Unknown error (send error code to AIV team)";
        }
    }
}
