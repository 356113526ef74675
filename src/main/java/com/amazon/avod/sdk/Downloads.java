package com.amazon.avod.sdk;

import java.util.Collection;
import java.util.List;

/** Downloads interface to manage AIV downloads */
public interface Downloads {
    /**
     * Enqueues a download.
     * 
     * @param downloadRequest the download request that describes what to download.
     * @return id used to identify the download
     * @throws EnqueueFailedException if the enqueue fails
     */
    String enqueue(DownloadRequest downloadRequest) throws EnqueueFailedException;
    
    /**
     * Queries the state and progress of downloads.
     *
     * @param ids ids of the downloads
     * @return the status of the downloads.
     */
    Collection<DownloadStatus> query(String ... ids);
    
    /**
     * Removes a download by id.
     * 
     * @param ids ids of the downloads
     * @return the ids removed
     */
    List<String> remove(String ... ids);
    
    /** @return the preferred bitrate for the given video format */
    int getPreferredBitrate(VideoFormat videoFormat);

    
    /** 
     * Return the maximum preferred device bitrate for a download quality
     * @param defaultQuality a quality name from SdkVideoQualityPreference
     */
    int getMaxPreferredDeviceBitrate(String defaultQuality);
    
    /** Try to clean up downloads */
    void cleanup();
    
    /**
     * Enable the download queue so that downloads will be scheduled
     */
    boolean enableDownloadQueue();
    
    /**
     * Disable the download queue so that downloads won't be scheduled
     */
    boolean disableDownloadQueue();
}
