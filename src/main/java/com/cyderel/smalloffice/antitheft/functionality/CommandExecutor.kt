/*
 * Groups, in a companion object, the actions the app takes on server commands and scheduled tasks:
 * it queues scan work through WorkManager, starts the scanning service, posts an antitheft
 * notification, and calls the backend through Retrofit to push or pull settings and to report
 * command and scan progress. A task travels as Gson JSON under the key "task", either in
 * WorkManager input data or in an intent extra, so ScheduledScanWorker and the service must read
 * that key back. Every network call goes through enqueue, so each method returns before the server
 * answers. Code placed after an enqueue therefore runs without that call's result. Device-admin
 * state, read from DevicePolicyManager, decides which screen or notification follows a settings
 * sync.
 */
package com.cyderel.smalloffice.antitheft.functionality

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antitheft.ui.AntitheftEnableDeviceAdminInfoActivity
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventProgressUpdate
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventStatus
import com.cyderel.smalloffice.antivirus.EventsAntivirus.TasksRecurrences
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusService
import com.cyderel.smalloffice.antivirus.functionality.tasks.ComputeTasksRecurrence
import com.cyderel.smalloffice.gui.MainActivity
import com.cyderel.smalloffice.retrofit.AuthorizationServiceFactory
import com.cyderel.smalloffice.retrofit.RetrofitUtils
import com.cyderel.smalloffice.settings.Settings
import com.cyderel.smalloffice.settings.SettingsEvents
import com.cyderel.smalloffice.settings.SettingsRepository
import com.cyderel.smalloffice.workers.ScheduledScanWorker
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommandExecutor {
    /**
     * Every member lives in the companion, so callers need only a Context and never an instance.
     */
    companion object {

        /**
         * Opens MainActivity with REGISTRATION=true only when all three checks hold: the settings
         * are marked as set by an admin, the stored client settings enable antitheft, and
         * ExecuteCommands reports no device-admin rights. Any other combination opens the
         * device-admin info screen instead.
         */
        private fun chooseActivityToGoTo(ctx: Context) {
            if (SmallOfficeUtilsConstants.getIsSettingsByAdmin(ctx)
                && SmallOfficeUtilsConstants.getSettingsClientFromSharedPreferences(ctx).enableAntitheft
                && !ExecuteCommands(ctx).isDeviceAdmin()
            ) {
                val intent = Intent(ctx, MainActivity::class.java)
                intent.putExtra("REGISTRATION", true)
                ctx.startActivity(intent)
            } else {
                val intent = Intent(ctx, AntitheftEnableDeviceAdminInfoActivity::class.java)
                ctx.startActivity(intent)
            }
        }

        /**
         * Serializes the whole task with Gson into one string under "task". WorkManager caps the
         * serialized size of Data, so the task JSON has to stay small for build to succeed.
         */
        private fun createInputData(task: TasksData): Data {
            val gson = Gson()
            val taskAsString = gson.toJson(task)

            return Data.Builder()
                .putString("task", taskAsString)
                .build()

        }

        /**
         * Queues a single scan run that starts initDelay minutes from now and only while a network
         * connection is available. The work is unique per task.id with KEEP. If a run for the same
         * id is still pending or running, a new call is dropped, including its new delay.
         */
        @RequiresApi(api = Build.VERSION_CODES.O)

        fun runScheduleScanOneTime(task: TasksData, ctx: Context, initDelay: Long) {

            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val input = this.createInputData(task)
            val scheduledScanWork = OneTimeWorkRequestBuilder<ScheduledScanWorker>()
                .setInitialDelay(initDelay, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInputData(input)
                .build()

            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(
                    task.id,
                    ExistingWorkPolicy.KEEP,
                    scheduledScanWork
                )
        }

        /**
         * Returns true only while this app's device-admin receiver component is an active device
         * administrator, that is, after the user has granted the right and has not revoked it.
         */
        fun isSMOAppDeviceAdmin(ctx: Context): Boolean {
            val mDevicePolicyManager = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val comp = ComponentName(ctx, CydeRelDeviceAdminReceiver::class.java)
            return mDevicePolicyManager.isAdminActive(comp)

        }

        /**
         * Picks the period from task.recurrence: 30 minutes, 1 day, 7 days, or, for monthly, a day
         * count derived from the current occurrence. Any other recurrence value enqueues nothing.
         * Every branch uses REPLACE under task.id, so rescheduling cancels the existing chain and
         * restarts the initialDelay countdown. Failed runs are retried with a linear backoff
         * starting at 15 minutes.
         */
        fun scheduleRepeatScan(task: TasksData, ctx: Context, initialDelay: Long) {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val input = this.createInputData(task)
            val recurrence = task.recurrence
            // A 30-minute period is above WorkManager's 15-minute minimum for periodic work, so
            // the interval takes effect as given.
            if (recurrence == TasksRecurrences.every30Minutes.recurrences) {
                val scheduledScanWork = PeriodicWorkRequestBuilder<ScheduledScanWorker>(
                    30,
                    TimeUnit.MINUTES
                )
                    .setConstraints(constraints)
                    .setInitialDelay(initialDelay, TimeUnit.MINUTES)
                    .setInputData(input)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
                    .build()
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    task.id,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    scheduledScanWork
                )
            } else if (recurrence == TasksRecurrences.daily.recurrences) {
                val scheduledScanWork = PeriodicWorkRequestBuilder<ScheduledScanWorker>(
                    1,
                    TimeUnit.DAYS
                )
                    .setConstraints(constraints)
                    .setInitialDelay(initialDelay, TimeUnit.MINUTES)
                    .setInputData(input)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
                    .build()
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    task.id,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    scheduledScanWork
                )
            } else if (recurrence == TasksRecurrences.weekly.recurrences) {
                val scheduledScanWork = PeriodicWorkRequestBuilder<ScheduledScanWorker>(
                    7,
                    TimeUnit.DAYS
                )
                    .setConstraints(constraints)
                    .setInitialDelay(initialDelay, TimeUnit.MINUTES)
                    .setInputData(input)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
                    .build()
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    task.id,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    scheduledScanWork
                )

            } else if (recurrence == TasksRecurrences.monthly.recurrences) {
                // Takes the current time in Unix seconds, the same unit as task.startTimeUnix, as
                // the end of the window in which the current occurrence is looked up.
                val endTime = System.currentTimeMillis() / 1000
                // Passes along any next occurrence stored for this task id in shared preferences,
                // so the occurrence computation can take it into account.
                val nextOccurrenceFromSharedPreferences =
                    SmallOfficeUtilsConstants.getNextOccurrenceFromSharedPreferences(ctx, task.id)
                val occurrence = ComputeTasksRecurrence.getCurrentOccurrence(
                    task.startTimeUnix,
                    endTime,
                    nextOccurrenceFromSharedPreferences,
                    task.recurrence
                )
                // The resulting day count becomes a fixed period for the whole chain until it is
                // rescheduled. For example, a value of 28 makes every later run come 28 days after
                // the previous one, whatever month it falls in.
                val nextDate = ComputeTasksRecurrence.getYearMonthDayFromUnixTimestamp(occurrence)
                val numberOfDaysInMonth =
                    ComputeTasksRecurrence.getNumberOfDaysInMonth(
                        nextDate.year,
                        nextDate.month
                    )
                val scheduledScanWork = PeriodicWorkRequestBuilder<ScheduledScanWorker>(
                    numberOfDaysInMonth.toLong(), TimeUnit.DAYS
                )
                    .setConstraints(constraints)
                    .setInitialDelay(initialDelay, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
                    .setInputData(input)
                    .build()

                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    task.id,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    scheduledScanWork
                )
            }

        }

        /**
         * Starts the scanning service with the task as JSON in the "task" extra, but only when no
         * scan is running. Otherwise the task is dropped, not queued. On Android O and later the
         * service is started as a foreground service, so it must call startForeground within a few
         * seconds or the system stops it.
         */
        fun scanDeviceTask(mContext: Context, task: TasksData) {
            val scanHasStarted = CyderelAntivirusService.isScanning()
            if (!scanHasStarted){
                val intent = Intent(mContext, CyderelAntivirusService::class.java)
                val gson = Gson()
                val taskAsString = gson.toJson(task)
                intent.putExtra("task", taskAsString)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(intent)
                } else {
                    mContext.startService(intent)
                }
            }

        }

        /**
         * Uses one fixed id, so each new antitheft notification replaces the shown one instead of
         * stacking.
         */
        var ATTNotificationID = 1001
        /**
         * Posts a notification that opens MainActivity with section_number 2. NEW_TASK is needed
         * because ctx may not be an Activity, and CLEAR_TOP brings back an existing MainActivity
         * instead of stacking another. Request code 0 with FLAG_UPDATE_CURRENT means every post
         * rewrites the extras of the same PendingIntent.
         */
        private fun giveAntitheftNotification(ctx: Context) {
            val notificationIntent = Intent(ctx, MainActivity::class.java)
            notificationIntent.putExtra("section_number",2 )
            notificationIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pendingIntent =
                PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val text = ctx.getString(R.string.att_notification_text)
            val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var builder = NotificationCompat.Builder(ctx)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Re-creating a channel with an existing id keeps the importance and lights the
                // user or system already hold. Calling this on every post is harmless, but changes
                // to those values after the first creation do not take effect.
                val notificationChannel =
                    NotificationChannel("my_channel_att_01", "Antitheft notification", NotificationManager.IMPORTANCE_DEFAULT)

                notificationChannel.setDescription("Antitheft")
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.RED


                notificationManager.createNotificationChannel(notificationChannel)

                builder.setSmallIcon(R.drawable.ic_launcher_notification)
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setTicker(text)
                    .setChannelId("my_channel_att_01")
                    .setContentIntent(pendingIntent)


            } else {
                // Devices before O have no channels, so the builder carries no channel id here.
                builder.setSmallIcon(R.drawable.ic_launcher_notification)
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setTicker(text)
                    .setContentIntent(pendingIntent)
            }

            notificationManager.notify(ATTNotificationID, builder.build())
        }

        /**
         * Uploads eventSettings as JSON for this client installation id, authenticated with the
         * backend auth token. A successful reply is parsed back into SettingsEvents only to be
         * logged. A failure is only logged and never retried.
         */
        fun syncSettingsFromClientToServer(ctx: Context, eventSettings: SettingsEvents) {
            val authorizationToken = RetrofitUtils.getBackendAuthToken(ctx)
            val mRetrofitAPIService =
                AuthorizationServiceFactory.getRetrofitAPIService(authorizationToken, ctx)
            val json = Gson().toJson(eventSettings)
            val body = RequestBody.create(MediaType.parse("application/json"), json)
            val clientInstallationID = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            mRetrofitAPIService.syncSettingsFromClientToServer(clientInstallationID, body)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            val gSon = Gson()
                            val syncEvent =
                                gSon.fromJson(response.body()?.charStream(), SettingsEvents::class.java)
                            BGLog.Log(
                                SmallOfficeUtilsConstants.APP_TAG,
                                "Successfully upload  settings from client to server! Settings values : $syncEvent",
                                Log.DEBUG
                            )
                        }
                    }
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        BGLog.Log(
                            SmallOfficeUtilsConstants.APP_TAG,
                            "Could not sync settings from client to  server !! failed with error: ${t?.localizedMessage}",
                            Log.DEBUG
                        )
                    }
                })
        }
        /**
         * Fetches the settings for this installation and, on HTTP 200, stores them through
         * SettingsRepository. The caller string decides the follow-up work, both inside the
         * callback and right after the request is enqueued.
         */
        fun syncSettingsFromServerToClient(ctx: Context, caller: String) {
            val authorizationToken = RetrofitUtils.getBackendAuthToken(ctx)
            val mRetrofitAPIService =
                AuthorizationServiceFactory.getRetrofitAPIService(authorizationToken, ctx)
            val clientInstallationID = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            mRetrofitAPIService.syncSettingsFromServer(clientInstallationID)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        // isSuccessful covers every 2xx code, and the extra check narrows it to
                        // exactly 200, so a 204 with no body is never parsed.
                        if ((response.isSuccessful) && response.code() == 200) {
                            val gSon = Gson()
                            // string() reads the whole body into memory and closes it, so the body
                            // can be consumed only once.
                            val settings =
                                gSon.fromJson(response.body()?.string(), Settings::class.java)
                            BGLog.Log(
                                SmallOfficeUtilsConstants.APP_TAG,
                                "Successfully get settings from server! Settings values : $settings",
                                Log.DEBUG
                            )
                            val settingsRepository = SettingsRepository(ctx)
                            settingsRepository.insertSettings(settings)
                        }

                        // This check sits outside the success check, so on any HTTP response, even
                        // an error, a registration caller uploads the antitheft status and calls
                        // scanningOnInstall. A network failure goes to onFailure and skips both.
                        if (caller == "REGISTRATION") {
                            // Reports to the backend whether the device-admin right is currently
                            // held, as a true or false component status.
                            if (isSMOAppDeviceAdmin(ctx)) {
                                RetrofitUtils.uploadAntitheftComponentStatus(ctx, true)
                            } else {
                                RetrofitUtils.uploadAntitheftComponentStatus(ctx, false)
                            }

                            RetrofitUtils.scanningOnInstall(ctx)
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        BGLog.Log(
                            SmallOfficeUtilsConstants.APP_TAG,
                            "Could not sync settings from server !! failed with error: ${t?.localizedMessage}",
                            Log.DEBUG
                        )
                    }
                })

            // Runs right away, without waiting for the settings response
            when(caller){
            "REGISTRATION"->{
                // The screen is chosen from the admin and antitheft settings already stored
                // locally, since the fetched settings may not have been saved yet.
                chooseActivityToGoTo(ctx)
            }
            "COMMAND_SYNC_SETTINGS"-> {
                // For a settings-sync command, the user is prompted with a notification when
                // device-admin rights are missing. Any other caller value does nothing here.
                val isDeviceAdmin = isSMOAppDeviceAdmin(ctx)
                if (!isDeviceAdmin) {
                    giveAntitheftNotification(ctx)
                }
            }
            }

        }

        /**
         * Reports a command's status twice, both without waiting for the answer. The first report
         * is a CommandStatusUpdate with the raw status string, and the second is an AntitheftEvent
         * with a numeric status mapped from it. It authenticates with the registration token, not
         * the backend auth token used by the settings sync.
         */
        fun updateCommandStatus(ctx: Context, currentExecutionStatus: String, commandId: String){
            val authorizationToken = SmallOfficeUtilsConstants.getBackendRegistrationTokenFromSharedPreferences(ctx)
            val mRetrofitAPIService =
                AuthorizationServiceFactory.getRetrofitAPIService(authorizationToken, ctx)
            val clientInstallationId = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            val taskAndCommandStatus = CommandStatusUpdate(clientInstallationId, commandId, currentExecutionStatus)
            val json = Gson().toJson(taskAndCommandStatus)
            val body = RequestBody.create(MediaType.parse("application/json"), json)
            BGLog.Log("ATT UpdateStatus", "Request Body : $json", Log.DEBUG)
            mRetrofitAPIService.updateTaskAndCommandStatus(body)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {

                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                })

            // For status strings other than the three handled below, the event is sent with
            // whatever status AntitheftEvent was constructed with.
            val event = AntitheftEvent(commandId)


            when (currentExecutionStatus) {
                "RECEIVED" -> {
                    // Mapping: RECEIVED becomes InProgress, EXECUTED becomes Success and
                    // EXECUTING_FAIL becomes Failed, so the backend sees the same progress states
                    // that scan events use.
                    event.status = EventStatus.InProgress.eventStatus
                }
                "EXECUTED" -> {
                    event.status = EventStatus.Success.eventStatus
                }
                "EXECUTING_FAIL" -> {
                    event.status = EventStatus.Failed.eventStatus
                }
            }

            val eventGson = Gson().toJson(event)
            val bodyAtt = RequestBody.create(MediaType.parse("application/json"), eventGson)
            val clientInstallationID = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            mRetrofitAPIService.updateAntitheftCommandStatus(clientInstallationID, bodyAtt)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {

                    }
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                })

        }


        /**
         * Fills the caller's EventProgressUpdate in place and sends it to the backend. The fields
         * set are taskId when it is given, taskOccurrenceId from startTimeUnix, and status. The
         * caller's object stays changed after the call returns.
         */
        @SuppressLint("SimpleDateFormat")
        fun updateProgressStatusScanningEvent(
            ctx: Context,
            taskId: String?,
            startTimeUnix: Long,
            status: Int,
            eventProgressUpdate : EventProgressUpdate
        ) {
            val authorizationToken = SmallOfficeUtilsConstants.getBackendRegistrationTokenFromSharedPreferences(ctx)
            val mRetrofitAPIService =
                AuthorizationServiceFactory.getRetrofitAPIService(authorizationToken, ctx)

            // A null taskId keeps whatever taskId the object already holds.
            if (taskId != null) {
                eventProgressUpdate.taskId = taskId
            }

            eventProgressUpdate.taskOccurrenceId = startTimeUnix
            eventProgressUpdate.status = status

            // A new SimpleDateFormat is built on each call, which avoids sharing that
            // non-thread-safe class between threads. The time is formatted in UTC with no zone
            // suffix and no milliseconds.
            val date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            val strDate = formatter.format(date)

            BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Start Data scan: $strDate", Log.DEBUG)
            // eventDetails is changed through its reference, so scanStarted is part of
            // eventProgressUpdate before serialization. It is rewritten with the time of every
            // progress call.
            val eventDetails = eventProgressUpdate.eventDetails
            eventDetails.scanStarted = strDate

            val clientInstallationID = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            // The object is passed directly, so the service's converter serializes it, unlike the
            // other calls, which build a JSON RequestBody by hand.
            mRetrofitAPIService.updateAntivirusScanningProgressEvent(
                clientInstallationID,
                eventProgressUpdate).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                }

            })


        }

    }
}
