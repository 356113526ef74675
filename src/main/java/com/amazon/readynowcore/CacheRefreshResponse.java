/*
 * Holds the result of a cache refresh: a list of cache candidates plus a response code. Both this
 * class and CacheCandidate are plain beans with no-argument constructors and setters. They carry
 * Jackson's ignoreUnknown annotation, so JSON input with extra properties still maps onto the
 * known fields instead of raising an error. Candidate fields are stored as given, and no setter
 * converts or validates its value.
 */
package com.amazon.readynowcore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ignoreUnknown only affects deserialization of this outer object; CacheCandidate needs, and has,
 * its own annotation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CacheRefreshResponse {

    /**
     * Inner class for the cache candidate list that will be included in the cache refresh response
     */

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CacheCandidate {
        private String candidateASIN;
        private String candidateSourceName;
        private Constants.ContentType  candidateType;
        private String candidateUser;
        /**
         * A string rather than a boolean, stored as received; no parsing happens here.
         */
        private String candidateCacheable;
        private String  candidateTitle;
        private String  candidateFilesize;              // This will come in as a string.
        /**
         * A primitive long, so a candidate without a score reads as 0.
         */
        private  long   candidateScore;
        /**
         * Null when the input gives no partition type.
         */
        private Constants.PartitionType candidatePartitionType;

        /**
         * Constructor - no particular sequence is needed. all the fields could be "set" by their corresponding "setters" later
         */
        public CacheCandidate() {

        }

        /**
         * getters and setters
         */

        public String getCandidateASIN() { return candidateASIN; }
        public void setCandidateASIN(String candidateASIN) { this.candidateASIN = candidateASIN; }

        public String getCandidateSourceName() {
            return candidateSourceName;
        }
        public void setCandidateSourceName(String candidateSourceName) {
            this.candidateSourceName = candidateSourceName;
        }

        public Constants.ContentType getCandidateType() {
            return candidateType;
        }
        public void setCandidateType(Constants.ContentType contentType) {
            this.candidateType = contentType;
        }

        public String getCandidateUser(){ return candidateUser; }
        public void setCandidateUser(String candidateUser){ this.candidateUser = candidateUser; }

        public String getCandidateCacheable() {
            return candidateCacheable;
        }
        public void setCandidateCacheable(String isCacheable) {
            this.candidateCacheable = isCacheable;
        }

        public String getCandidateTitle() {
            return candidateTitle;
        }
        public void setCandidateTitle(String candidateTitle) {
            this.candidateTitle = candidateTitle;
        }

        public String getCandidateFilesize() {
            return candidateFilesize;
        }
        public void setCandidateFilesize(String fileSize) {
            this.candidateFilesize = fileSize;
        }

        public long getCandidateScore() {
            return candidateScore;
        }
        public  void setCandidateScore(long score) {
            this.candidateScore = score;
        }

        public Constants.PartitionType getCandidatePartitionType() { return candidatePartitionType; }
        public void setCandidatePartitionType(Constants.PartitionType type) { this.candidatePartitionType = type; }
    }

    /**
     * Null until set; callers must handle both a null list and an empty one.
     */
    private CacheCandidate [] candidateList;
    /**
     * Package-private and defaults to 0 until setResponseCode is called.
     */
    int responseCode;

    public CacheRefreshResponse() {

    }
    public CacheCandidate [] getCandidateList() {
        return candidateList;
    }
    public void setCandidateList(CacheCandidate [] candidateList) {
        this.candidateList = candidateList;
    }
    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
    public int getResponseCode() { return responseCode; }
}
