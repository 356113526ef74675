/*
 * Satisfies the SystemFacade contract with inert behavior, so callers get fixed answers instead of
 * storage paths, thresholds or permission changes.
 */
package com.amazon.readynowcore.android;

import android.content.Intent;

import com.amazon.readynowcore.SystemFacade;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * An implementation of the SystemFacade which uses no amazon specific APIs.
 * All setters and the cleanup are no-ops and the getters return fixed values.
 */
public class Android3PSystemFacade implements SystemFacade{

    @Override
    public void setInternalCacheTrimThreshold(long trimThreshold) {
        // NO-OP
    }

    @Override
    public void setInternalAvailableThreshold(long availabilityThreshold) {
        // NO-OP
    }

    @Override
    public void setExternalCacheTrimThreshold(long trimThreshold) {
        // NO-OP
    }

    @Override
    public void setExternalAvailableThreshold(long availabilityThreshold) {
        // NO-OP
    }

    /**
     * The intent is ignored, so no threshold message is passed on to any controller.
     */
    @Override
    public void sendThresholdMessageToController(Intent intent) {
        // NO-OP
    }

    @Override
    public String getCacheDirectoryPath(int storageRoot) {
        // No cache directory is reported for any storage root.
        return null;
    }

    @Override
    public boolean setPermissions(String filePath) {
        // Reports failure for every path, null included, without touching the file system.
        return false;
    }

    @Override
    public long getAvailableThreshold(int storageRoot) {
        // Returns -1 for every storage root, the same value the four fixed threshold getters below
        // return.
        return -1;
    }

    @Override
    public long getCacheTrimThreshold(int storageRoot) {
        // Unlike the other threshold getters, this one answers 0 rather than -1 for every root.
        return 0;
    }

    @Override
    public long getInternalCacheTrimThreshold() {
        return -1;
    }

    @Override
    public long getInternalAvailableThreshold() {
        return -1;
    }

    @Override
    public long getExternalCacheTrimThreshold() {
        return -1;
    }

    @Override
    public long getExternalAvailableThreshold() {
        return -1;
    }

    @Override
    public void cleanupCacheDirectory(int storageRoot) {
        // NO-OP
    }

    /**
     * Writes nothing to the writer, so a dump shows no storage section.
     */
    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {

    }
}
