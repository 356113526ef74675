package com.amazon.readynowcore.storage;

/**
 * Interface to access the disk quota manager from different components.
 */
public interface IDiskQuotaManager {
    /**
     * Method to get the current quota for the relevant partition.
     * @param storageRoot represents the partition.
     * @return the current quota.
     */
    long getCurrentQuota(int storageRoot);

    /**
     * Method to credit bytes against the quota.
     * @param storageRoot represents the partition.
     * @param sizeInBytes represent the number of bytes to credit.
     * @return true if bytes credited.
     */
    boolean allocate(int storageRoot, long sizeInBytes);

    /**
     * Allocate the periodic disk writable quota.
     */
    void allocatePeriodicQuota();

    /**
     * Method to debit bytes against the quota.
     * @param storageRoot represents the partition
     * @param sizeInBytes represent the number of bytes to debit.
     * @return true if bytes debited.
     */
    boolean consume(int storageRoot, long sizeInBytes);
}
