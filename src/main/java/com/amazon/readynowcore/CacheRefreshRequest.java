/*
 * Holds the device-side cache picture sent with a cache refresh request: current cache occupants,
 * storage partitions, usage, download history, rating limits, preferences and per-user download
 * counts, plus identity and session fields. Every nested type is a mutable bean with a no-argument
 * constructor, so a caller creates each piece, fills it through setters, and assigns it to the
 * request with no required order. Only a few members do work beyond storing a value.
 * UserDownloads.SetClientsDownloads turns a two-level JSON object into nested maps. Preference
 * groups key/value pairs under a content type's name. setMacAddrPrefix and setSsidHasPhone derive
 * their fields from raw strings.
 */
package com.amazon.readynowcore;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheRefreshRequest {
    /**
     * Log tag used when SetClientsDownloads cannot read a client's downloads or a per-type count.
     */
    private static final String TAG = "ReadyNowCaheRefRequest";

    /**
     * Inner class for the content information that will be included in cache refresh request
     */
    public static class CacheContent {
        /**
         * Every CacheContent field starts at null or 0 and stays that way until its setter is
         * called, so readers must tolerate unset values.
         */
        private String contentAsin;
        private State state;
        /**
         * Nothing here ties downloadedSize to totalSize; each is stored exactly as the caller
         * passes it.
         */
        private long downloadedSize;
        private long totalSize;
        private long score;
        private long createdTime;
        private long cachedTime;
        private long consumedTime;
        private long startSaveTime;
        /**
         * The setter keeps the caller's array itself, not a copy, so later writes to that array
         * show up through getUsers.
         */
        private String [] users;
        private Constants.PartitionType partitionType;
        private String reasonDescription;

        /**
         * Constructor - no particular sequence is needed. all the fields could be "set" by their corresponding "setters" later
         */
        //no argument constructor
        public CacheContent(){

        }

        public String getContentAsin() {
            return contentAsin;
        }
        public void setContentAsin(String id) {
            contentAsin = id;
        }

        public State getState() {
            return state;
        }
        public void setState(State state) {
            this.state = state;
        }

        public long  getDownloadedSize() {
            return downloadedSize;
        }
        public void setDownloadedSize(long downloadedSize) {
            this.downloadedSize = downloadedSize;
        }
        public long  getTotalSize() {
            return totalSize;
        }
        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }
        public long  getScore() {
            return score;
        }
        public void setScore(long score) {
            this.score = score;
        }
        public long  getCreatedTime() {
            return createdTime;
        }
        public void setCreatedTime(long createdTime) {
            this.createdTime = createdTime;
        }

        public long getCachedTime() {
            return cachedTime;
        }
        public void setCachedTime(long cachedTime) {
            this.cachedTime = cachedTime;
        }

        public long getConsumedTime() {
            return consumedTime;
        }
        public void setConsumedTime(long consumedTime) {
            this.consumedTime = consumedTime;
        }
        public void setStartSaveTime(long startSaveTime){this.startSaveTime = startSaveTime;}
        public long getStartSaveTime(){return this.startSaveTime;}

        public String [] getUsers() {
            return users;
        }
        public void setUsers(String [] users) {
            this.users = users;
        }

        public Constants.PartitionType getPartitionType() { return this.partitionType; }
        public void setPartitionType(Constants.PartitionType partitionType) { this.partitionType = partitionType; }

        public String getReasonDesc() { return this.reasonDescription; }
        public void setReasonDesc(String desc) { this.reasonDescription = desc; }
    }

    /**
     * The three trailing-usage figures default to 0 and are independent; no method derives one
     * from another.
     */
    public static class UsageLoad {
        private long  week;
        private long  month;
        private long  quarter;

        /**
         * Constructor - no particular sequence is needed. all the fields could be "set" by their corresponding "setters" later
         */
        //no argument constructor
        public UsageLoad(){

        }

        public long  getWeek() {
            return week;
        }
        public void setWeek(long week) {
            this.week = week;
        }

        public long  getMonth() {
            return month;
        }
        public void setMonth(long month) {
            this.month = month;
        }

        public long  getQuarter() {
            return quarter;
        }
        public void setQuarter(long quarter) {
            this.quarter = quarter;
        }
    }

    /**
     * An enum rather than a boolean, so an unset ReadyNowState.enabled is null and stays distinct
     * from FALSE.
     */
    public enum RNEnabled {
        TRUE,
        FALSE
    }
    public static class ReadyNowState {
        private RNEnabled enabled;
        private UsageLoad trailingUsage;

        /**
         * Constructor - no particular sequence is needed. all the fields could be "set" by their corresponding "setters" later
         */
        //no argument constructor
        public ReadyNowState(){

        }

        public RNEnabled  getEnabled() {
            return enabled;
        }
        public void setEnabled(RNEnabled enabled) {
            this.enabled = enabled;
        }

        public UsageLoad  getTrailingUsage() {
            return trailingUsage;
        }
        public void setTrailingUsage(UsageLoad usage) {
            this.trailingUsage = usage;
        }
    }
    public static class StoragePartitionState {
        private String partitionName;
        private long   capacity;
        private long   availableSpace;
        /**
         * Boxed Long, unlike capacity and availableSpace, so null can mean "not set" while the
         * primitive fields read 0 when unset.
         */
        private Long   allowedWriteSize;
        private Constants.PartitionType partitionType;
        private AccessType accessType;

        /**
         * Constructor - no particular sequence is needed. all the fields could be "set" by their corresponding "setters" later
         */
        //no argument constructor
        public StoragePartitionState(){

        }

        public String getPartitionName() {
            return partitionName;
        }
        public void setPartitionName(String name) {
            this.partitionName = name;
        }

        public Constants.PartitionType getPartitionType() {
            return partitionType;
        }
        public void setPartitionType(Constants.PartitionType type) {
            this.partitionType = type;
        }

        public long  getCapacity() {
            return capacity;
        }
        public void setCapacity(long  capacity) {
            this.capacity = capacity;
        }

        public long  getAvailableSpace() {
            return availableSpace;
        }
        public void setAllowedWriteSize(Long allowedSize) {
            this.allowedWriteSize = allowedSize;
        }
        public Long  getAllowedWriteSize() {
            return allowedWriteSize;

        }
        public void setAvailableSpace(long space) {
            this.availableSpace = space;
        }

        public AccessType getAccessType() {
            return accessType;
        }
        public void setAccessType(AccessType type) {
            this.accessType = type;
        }
    }

    public static class UserDownloads {
        private String user;
        /**
         * Maps client key to a map of download type to count; it stays null until
         * SetClientsDownloads runs.
         */
        private HashMap<String, Map<String, Integer>> clientsDownloads;
        /**
         * Constructor - no particular sequence is needed. all the fields could be "set" by their corresponding "setters" later
         */
        //no argument constructor
        public UserDownloads() {

        }

        public void setUser(String directedId) {
            user = directedId;
        }
        public String getUser() {
            return user;
        }
        /**
         * Builds a new clientsDownloads map on each call and replaces any earlier one. For
         * example, {"c1":{"t1":3,"t2":1},"c2":"x"} yields {c1={t1=3, t2=1}}: c1's object becomes
         * an inner map, and c2 is skipped because its value is not a JSONObject.
         */
        public void SetClientsDownloads(JSONObject userDlState) {
            Iterator<String> clients = userDlState.keys();
            if (clients != null) {
                clientsDownloads = new HashMap<>();
                while (clients.hasNext()) {
                    String client = clients.next();
                    Object clientDownloads = null;
                    // A failed lookup is logged and only that client is skipped; the loop then
                    // moves on to the remaining keys.
                    try {
                        clientDownloads = userDlState.get(client);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to get downloads for client[" + client + "]");
                        continue;
                    }
                    // Values that are not nested objects, such as plain numbers or strings, are
                    // dropped without a log entry.
                    if (clientDownloads instanceof JSONObject) {
                        Iterator<String> downloadTypes = ((JSONObject) clientDownloads).keys();
                        if (downloadTypes != null) {
                            HashMap<String, Integer> downloads = new HashMap<>();
                            while (downloadTypes.hasNext()) {
                                String dType = downloadTypes.next();
                                Object count = null;
                                try {
                                    count = ((JSONObject) clientDownloads).get(dType);
                                    // The count is cast straight to Integer. A JSONException for
                                    // one type is logged, and the other types of the same client
                                    // are still collected.
                                    downloads.put(dType, (Integer) count);
                                } catch (JSONException je) {
                                    Log.e(TAG, "Failed to get count for download type[" + dType + "]", je);
                                }
                            }
                            // A client whose object has no keys still gets an entry, mapped to an
                            // empty inner map.
                            clientsDownloads.put(client, downloads);
                        }
                    }
                }
            }
        }
        public HashMap<String, Map<String, Integer>> getClientsDownloads(){
            return clientsDownloads;
        }
    }
    public static class HistoryContent {
        private String contentAsin;
        private long downloadCount;
        /**
         * Stores the caller's array by reference, the same as CacheContent.users.
         */
        private String [] users;

        /**
         * Constructor - no particular sequence is needed. all the fields could be "set" by their corresponding "setters" later
         */
        //no argument constructor
        public HistoryContent(){

        }

        public String getContentAsin() {
            return contentAsin;
        }
        public void setContentAsin(String asin) {
            this.contentAsin = asin;
        }

        public long getDownloadCount() {
            return downloadCount;
        }
        public void setDownloadCount(long downloadCount) {
            this.downloadCount = downloadCount;
        }

        public String [] getUsers() {
            return users;
        }
        public void setUsers(String [] users) {
            this.users = users;
        }
    }

    public static class ContentRating {
        private Constants.ContentType type;
        /**
         * Kept as a free-form string; no parsing or range check happens here.
         */
        private String ratingLimit;
        /**
         * Constructor - no particular sequence is needed. all the fields could be "set" by their corresponding "setters" later
         */
        //no argument constructor
        public ContentRating(){

        }

        public Constants.ContentType getType() {
            return type;
        }
        public void setType(Constants.ContentType type) {
            this.type = type;
        }

        public String getRatingLimit() {
            return ratingLimit;
        }
        public void setRatingLimit(String ratingLimit) {
            this.ratingLimit = ratingLimit;
        }
    }

    public static class DeviceInfo{
        private String deviceType;
        private String dsn;

        public DeviceInfo(){
        }
        public String getDeviceType(){
            return deviceType;
        }

        public void setDeviceType(String type){
            deviceType = type;
        }

        public String getDsn(){
            return dsn;
        }

        public void setDsn(String dsn){
            this.dsn = dsn;
        }
    }

    /**
     * A two-level map keyed first by ContentType.name(), then by preference name. For example,
     * put(T, "a", "1") followed by put(T, "b", "2") leaves {T.name()={a=1, b=2}}. The inherited
     * String-keyed get and put stay usable and reach the same entries.
     */
    public static class Preference extends HashMap<String,Map<String,String>> {
        public void put(Constants.ContentType type, String preference, String value) {
            Map<String,String> subset = get(type.name());
            // Creates the inner map the first time a type is used, so later puts for that type add
            // to it rather than replace it.
            if (subset == null) {
                subset = new HashMap<String, String>();
                put(type.name(), subset);
            }
            subset.put(preference,value);
        }
        public String get(Constants.ContentType type, String preference){
            Map<String,String> subset = get(type.name());
            // Returns null when the type has no entry or the preference is absent; the two cases
            // cannot be told apart.
            return subset == null ? null : subset.get(preference);
        }
        /**
         * Replaces the whole inner map for the type and drops its earlier entries. The caller's
         * map is stored by reference, so later three-argument puts for this type write into that
         * map.
         */
        public void put(Constants.ContentType type, Map<String,String> typePreferences){
            put(type.name(),typePreferences);
        }
    }

    public static enum AccessType {
        PRIVATE,
        PUBLIC
    }
    public static enum State {
        STATE_NEW,
        STATE_REQUEST_SENT_TO_CLIENT,
        STATE_DOWNLOAD_CANCELLED,
        STATE_DOWNLOAD_PAUSED,
        STATE_DOWNLOAD_ENQUEUE_SUCCESS,
        STATE_DOWNLOAD_ENQUEUE_FAILED,
        STATE_DOWNLOAD_SUCCESS,
        STATE_INTERRUPTED,
        STATE_DOWNLOAD_FAILED,
        STATE_READY_TO_OPEN,
        STATE_DELETED,
        STATE_START_LIBRARY_TRANSFER,
        STATE_EVICTED,
        STATE_START_SAVE,
        STATE_SAVE_SUCCESS,
        STATE_SAVE_FAILURE,
        STATE_START_CONSUMPTION,
        STATE_STOP_CONSUMPTION,
        STATE_COMPLETE_CONSUMPTION,
        STATE_INCONSISTENT_FILES,
        STATE_LICENSE_EXPIRED,
        STATE_LOCKED_FOR_UI
    }

    public enum RefreshType {
        FULL_REFRESH,
        CLEANUP
    }

    /**
     * All request-level fields start at null, 0 or false until set; none is checked or defaulted
     * when the request is built.
     */
    private String [] customerIds;
    private DeviceInfo deviceInfo;
    private String marketplaceId;
    private String activeUser;
    boolean activeNotPrimary;
    private String session;
    /**
     * Either FULL_REFRESH or CLEANUP; null if never set.
     */
    private RefreshType refreshType;
    private int retryCount;
    private  long lastRefresh;
    /**
     * Array fields keep the caller's arrays as passed, so changes the caller makes afterwards are
     * visible here.
     */
    private CacheContent [] cacheOccupantList;
    private StoragePartitionState [] storageState;
    private ReadyNowState rnState;

    private Constants.ContentType[] contentTypes; // content types for which candidates will be requested

    private HistoryContent [] history;
    private ContentRating [] contentRating;
    private int version;
    private Preference preference;
    private String buildVersion;
    private UserDownloads [] userDownloads;

    /**
     * Set only through setMacAddrPrefix; stays null when every input was null or too short.
     */
    private String macAddrPrefix;
    /**
     * 0 until setSsidHasPhone finds a match, then 1. No method sets it back to 0.
     */
    private int ssidHasPhone;

    /**
     * getters and setters
     */
    public String[] getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(String[] customerIds) {
        this.customerIds = customerIds;
    }
    public DeviceInfo getDeviceInfo(){
        return deviceInfo;
    }
    public void setDeviceInfo(DeviceInfo deviceInfo){
        this.deviceInfo = deviceInfo;
    }
    public String getMarketplaceId(){
        return marketplaceId;
    }
    public void setMarketplaceId(String marketplaceId){
        this.marketplaceId = marketplaceId;
    }
    public String getActiveUser() {
        return activeUser;
    }
    public void setActiveUser(String user) {
        this.activeUser = user;
    }
    public boolean getActiveNotPrimary() {
        return activeNotPrimary;
    }
    public void setActiveNotPrimary(boolean activeNotPrimary) {
        this.activeNotPrimary = activeNotPrimary;
    }
    public String getSession() {
        return session;
    }
    public void setSession(String session) {
        this.session = session;
    }

    public RefreshType  getRefreshType() {
        return refreshType;
    }
    public void setRefreshType(RefreshType refreshType) { this.refreshType = refreshType; }

    public int  getRetryCount() {
        return retryCount;
    }
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long  getLastRefresh() {
        return lastRefresh;
    }
    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }
    public CacheContent [] getCacheOccupantList() {
        return cacheOccupantList;
    }
    public void setCacheOccupantList(CacheContent[] cacheOccupantList) {
        this.cacheOccupantList = cacheOccupantList;

    }
    public StoragePartitionState [] getStorageState() {
        return storageState;
    }
    public void setStorageState(StoragePartitionState [] storageState) {
        this.storageState = storageState;
    }
    public ReadyNowState  getRnState() {
        return rnState;
    }
    public void setRnState(ReadyNowState rnState) {
        this.rnState = rnState;
    }

    public Constants.ContentType[] getContentTypes() {
        return contentTypes;
    }
    public void setContentTypes(Constants.ContentType[] contentTypes) {
        this.contentTypes = contentTypes;
    }

    public HistoryContent [] getHistory() {
        return history;
    }
    public void setHistory(HistoryContent [] history) {
        this.history = history;
    }

    public ContentRating [] getContentRating() {
        return contentRating;
    }
    public void setContentRating(ContentRating [] contentRating) {
        this.contentRating = contentRating;
    }
    public int  getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String version) {
        this.buildVersion = version;
    }

    public Preference getPreference() {
        return preference;
    }

    public void setPreference(Preference pref) {
        preference = pref;
    }

    public UserDownloads[] getUserDownloads() {
        return userDownloads;
    }
    public void setUserDownloads(UserDownloads [] userDl) {
        userDownloads = userDl;
    }

    // set the first 8 characters of the mac address, only for addresses longer than 9 characters
    public void setMacAddrPrefix(String macAddr) {
        // Null or short input returns early and leaves any earlier prefix in place. A length of
        // exactly 9 is also rejected, even though 8 characters would fit. For example,
        // "0123456789" (length 10) passes the check and stores "01234567".
        if (macAddr == null || macAddr.length() <=9)
            return;
        macAddrPrefix = macAddr.substring(0, 8);
    }

    public String getMacAddrPrefix(){
        return macAddrPrefix;
    }

    /**
     * Sets the flag only on a match. A null argument or a non-match leaves the current value as it
     * was, including an earlier 1.
     */
    public void setSsidHasPhone(String deviceName, String phoneName) {
        if (deviceName == null || phoneName == null)
            return;
        // Both sides are lowercased, so "MyPhone-Net" matches "myphone" and "MyPhone" alike.
        if (deviceName.toLowerCase().contains(phoneName.toLowerCase()))
            ssidHasPhone = 1;
    }
    public int getSsidHasPhone() {return ssidHasPhone;}
}
