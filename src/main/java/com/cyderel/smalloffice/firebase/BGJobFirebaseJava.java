package com.cyderel.smalloffice.firebase;

import android.util.Log;

import com.cyderel.smalloffice.BGLog;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The JobService that BGFirebaseService and ExecuteCommands build their dispatcher job for. The job
 * carries no payload: it only records that it ran, and returning false tells the dispatcher that no
 * work is left running, so the service stops.
 */
public class BGJobFirebaseJava extends JobService {
    private static final String TAG = "BGJobFirebaseJava";

    @Override
    public boolean onStartJob(JobParameters job) {
        BGLog.Log(TAG, "Performing scheduled job: " + job.getTag(), Log.DEBUG);
        return false;
    }
}
