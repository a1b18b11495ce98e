/*
 * Runs a scheduled antivirus scan as WorkManager work: when the app's run check allows it, the
 * worker reads a JSON task from its input data and hands it, re-encoded as JSON, to the antivirus
 * service as an intent extra. The service is started only when no scan is already running and the
 * device is neither expired nor disabled.
 */
package com.cyderel.smalloffice.workers

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antitheft.functionality.TasksData
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusService
import com.google.gson.Gson

class ScheduledScanWorker (val ctx: Context, params: WorkerParameters): Worker(ctx, params) {

    companion object {
        const val LOG_TAG = "SCHEDULED_SCAN"
    }

    override fun doWork(): Result {
        // When the run check fails, the work still reports success, so WorkManager does not
        // schedule it again.
        return if (SmallOfficeUtilsConstants.operationShouldRun(applicationContext)) {
            val input = inputData
            val task = Gson().fromJson(input.getString("task"), TasksData::class.java)
            if (startScheduledScan(ctx, task))
                Result.success()
            else Result.retry()
        } else Result.success()
    }

    // Starts the antivirus service with the task unless a scan is running or the device is expired or disabled
    private fun startScheduledScan(ctx: Context, task: TasksData) : Boolean {
        // A running scan makes doWork ask for a retry, so the scheduled scan is not lost.
        if (CyderelAntivirusService.isScanning()) return false
        if(!SmallOfficeUtilsConstants.isExpired(ctx) && !SmallOfficeUtilsConstants.isDeviceDisabled(ctx)){
            val i = Intent(ctx, CyderelAntivirusService::class.java)
            i.putExtra("task", Gson().toJson(task))

            // Android O and later limit starting services from the background, so a foreground
            // service start is used there.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                ctx.startForegroundService(i)
            }else{
                ctx.startService(i)
            }
        }
        return true
    }
}
