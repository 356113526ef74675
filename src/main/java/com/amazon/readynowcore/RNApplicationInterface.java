/*
 * Declares what other components need from the application object: environment and marketplace
 * settings, server and client switches, the remote sync switch, and shared manager instances.
 * Services such as RNJobService reach these by casting getApplication() to this interface.
 */
package com.amazon.readynowcore;

import com.amazon.readynowcore.storage.IDiskQuotaManager;
import com.amazon.readynowcore.util.AmazonAccountUtils;
import com.amazon.readynowcore.util.IMetricsManager;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.RNHelper;

public interface RNApplicationInterface {

    String getMarketplaceId();

    String getEnvironment();

    boolean skipAggServiceCall();

    boolean useAivSdk();

    boolean useTestClient();

    boolean isSyncServiceDisabledRemotely();

    PolicyManager getPolicyManager();

    StateController getStateController();

    RNHelper getRNHelper();

    SystemFacade getSystemFacade();

    IRNStorageUtils getStorageUtils();

    AmazonAccountUtils getAmazonAccountUtils();

    IDiskQuotaManager getDiskQuotaManager();

    IMetricsManager getMetricsManager();

    ScheduleManager getScheduleManager();

    SyncListCursor getSyncListCursor();
}
