/*
 * Forwards scheduled-job start and stop callbacks to the application's ScheduleManager, which it
 * reaches by casting the Application to RNApplicationInterface.
 */
package com.amazon.readynowcore;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

public class RNJobService extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Constants.TAG, "created RNJobService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Constants.TAG, "RNJobService destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Constants.TAG, "RNJobService started");
        // Do not restart the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The cast throws ClassCastException if the app's Application class does not implement
        // RNApplicationInterface.
        RNApplicationInterface application = (RNApplicationInterface) getApplication();
        application.getScheduleManager().onStartJobInternal(params);

        Log.d(Constants.TAG, "RNJobService onStartJob returning false");
        // Returning false tells the system the job is finished once onStartJobInternal returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        RNApplicationInterface application = (RNApplicationInterface) getApplication();
        application.getScheduleManager().onStopJobInternal(params);

        // Returning false asks the system not to reschedule the stopped job.
        return false;
    }
}
