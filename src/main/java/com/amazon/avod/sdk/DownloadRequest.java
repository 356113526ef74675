/*
 * Holds the parameters of one download. Four required values are checked for null and fixed at
 * construction. Quality, app-specific id, audio language, audio format and notification visibility
 * start as null and may be filled in through setters. The location is kept as its SDK string and
 * turned back into the enum on each getDownloadLocation call. Equality and hashing use only asin
 * and owner id, so requests for the same asin and owner compare equal whatever their other
 * settings.
 */
package com.amazon.avod.sdk;

/**
 * Data object containing parameters for downloading an asset.
 */
public class DownloadRequest {

    private final String mAsin;
    private final String mOwnerId;
    /**
     * Stored in SDK form, e.g. "SDCARD" for SD_CARD.
     */
    private final String mSdkDownloadLocation;
    private final String mDownloadRoot;
    private String mDownloadQuality;
    private String mAppSpecificId;
    private String mAudioLanguage;
    private DownloadAudioFormat mAudioFormat;
    private DownloadNotificationVisibility mNotificationVisibility;

    /**
     * Constructs a DownloadRequest.
     * @param asin Asin of the asset to download.
     * @param ownerId Owner ID of the asset to download.
     * @param downloadLocation Indicates SD_CARD or INTERNAL storage.
     * @param downloadRoot root directory of the download.
     */
    public DownloadRequest(final String asin, final String ownerId, final DownloadLocation downloadLocation, final String downloadRoot) {
        // Each required argument is rejected with a NullPointerException naming it, so the getters
        // for these four never return null.
        if (asin == null) throw new NullPointerException("asin");
        if (ownerId == null) throw new NullPointerException("ownerId");
        if (downloadLocation == null) throw new NullPointerException("downloadLocation");
        if (downloadRoot == null) throw new NullPointerException("downloadRoot");

        mAsin = asin;
        mOwnerId = ownerId;
        mSdkDownloadLocation = downloadLocation.getSdkLocation();
        mDownloadRoot = downloadRoot;
        // Null here means the optional setting has not been set.
        mDownloadQuality = null;
        mAppSpecificId = null;
        mAudioLanguage = null;
        mAudioFormat = null;
        mNotificationVisibility = null;
    }

    /**
     * @return asin
     */
    public String getAsin() {
        return mAsin;
    }

    /**
     * @return ownerId
     */
    public String getOwnerId() {
        return mOwnerId;
    }

    /**
     * @return the download location.
     */
    public DownloadLocation getDownloadLocation() {
        // Round-trips through fromSdkLocation; because the stored string came from an enum
        // constant, this gives back the constant passed to the constructor.
        return DownloadLocation.fromSdkLocation(mSdkDownloadLocation);
    }

    /**
     *
     * @return the download root directory.
     */
    public String getDownloadRoot(){
        return mDownloadRoot;
    }

    /**
     *
     * @return the download quality.
     */
    public String getDownloadQuality(){
        return mDownloadQuality;
    }

    /**
     *
     * @return the app specific id.
     */
    public String getAppSpecificId(){
        return mAppSpecificId;
    }

    /**
     *
     * @return the audio language.
     */
    public String getAudioLanguage(){
        return mAudioLanguage;
    }

    /**
     *
     * @return the audio format.
     */
    public DownloadAudioFormat getDownloadAudioFormat(){
        return mAudioFormat;
    }

    /**
     *
     * @return the notification visibility.
     */
    public DownloadNotificationVisibility getNotificationVisibility(){
        return mNotificationVisibility;
    }

    /**
     * Package-private accessor for the raw SDK string, e.g. "INTERNAL".
     */
    String getSdkDownloadLocation() {
        return mSdkDownloadLocation;
    }

    /**
     *
     * @param downloadQuality download quality.
     */
    public void setDownloadQuality(final String downloadQuality){
        // Setters reject null as well, so once an optional field is set it can be changed but not
        // cleared back to null.
        if (downloadQuality == null) throw new NullPointerException("downloadQuality");
        mDownloadQuality = downloadQuality;
    }

    /**
     *
     * @param appSpecificId app specific id.
     */
    public void setAppSpecificId(final String appSpecificId){
        if (appSpecificId == null) throw new NullPointerException("appSpecificId");
        mAppSpecificId = appSpecificId;
    }

    /**
     *
     * @param audioLanguage audio language.
     */
    public void setAudioLanguage(final String audioLanguage){
        if (audioLanguage == null) throw new NullPointerException("audioLanguage");
        mAudioLanguage = audioLanguage;
    }

    /**
     *
     * @param audioFormat audio format.
     */
    public void setDownloadAudioFormat(final DownloadAudioFormat audioFormat){
        if (audioFormat == null) throw new NullPointerException("audioFormat");
        mAudioFormat = audioFormat;
    }

    /**
     *
     * @param notificationVisiblity notification visibility.
     */
    public void setNotificationVisiblity(final com.amazon.avod.sdk.DownloadNotificationVisibility notificationVisiblity){
        if (notificationVisiblity == null) throw new NullPointerException("notificationVisibility");
        mNotificationVisibility = notificationVisiblity;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DownloadRequest that = (DownloadRequest) o;

        // Location, root and all optional settings are ignored here.
        return mAsin.equals(that.mAsin) && mOwnerId.equals(that.mOwnerId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, combined with the usual 31 multiplier, keeping the
        // equals/hashCode contract.
        int result = mAsin.hashCode();
        result = 31 * result + mOwnerId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, showing null for optional settings never set.
        return "DownloadRequest{" +
                "mAsin='" + mAsin + '\'' +
                ", mOwnerId='" + mOwnerId + '\'' +
                ", mSdkDownloadLocation=" + mSdkDownloadLocation +
                ", mDownloadRoot='" + mDownloadRoot + '\'' +
                ", mDownloadQuality='" + mDownloadQuality + '\'' +
                ", mAppSpecificId='" + mAppSpecificId + '\'' +
                ", mAudioLanguage='" + mAudioLanguage + '\'' +
                ", mDownloadAudioFormat='" + mAudioFormat + '\'' +
                ", mNotificationVisibility='" + mNotificationVisibility + '\'' +
                '}';
    }
}
