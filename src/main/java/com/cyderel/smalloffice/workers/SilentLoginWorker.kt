/*
 * Logs in silently through RetrofitUtils, with the second argument set to true, when the app's run
 * check allows it; a failed login returns retry so WorkManager tries again later.
 */
package com.cyderel.smalloffice.workers

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.retrofit.RetrofitUtils

class SilentLoginWorker (ctx: Context, params: WorkerParameters): Worker(ctx, params) {

    companion object {
        const val LOG_TAG = "SILENT_LOGIN"
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun doWork(): Result {
        // Skipped runs report success, so only a failed login leads to a retry.
        return if (SmallOfficeUtilsConstants.operationShouldRun(applicationContext)) {
            if (RetrofitUtils.doLogin(applicationContext, true)) {
                Result.success()
            } else {
                Result.retry()
            }
        } else Result.success()
    }
}
