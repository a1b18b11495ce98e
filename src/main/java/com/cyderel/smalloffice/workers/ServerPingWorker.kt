/*
 * Pings the server through RetrofitUtils when the app's run check allows it, and returns retry on
 * a failed ping so WorkManager schedules another attempt.
 */
package com.cyderel.smalloffice.workers

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.retrofit.RetrofitUtils

class ServerPingWorker (ctx: Context, params: WorkerParameters): Worker(ctx, params) {

    companion object {
        const val LOG_TAG = "PING_SERVER"
    }

    override fun doWork(): Result {
        // A run skipped by the check counts as success, so it is not retried.
        if (SmallOfficeUtilsConstants.operationShouldRun(applicationContext)) {
            return if (RetrofitUtils.doPingServer(applicationContext)) {
                Result.success()
            } else {
                Result.retry()
            }
        } else return Result.success()
    }
}
