/*
 * Drives this device's exchanges with the management backend: registration, periodic silent login
 * and server ping, fetching and running scheduled scan tasks, and uploading status and event
 * reports. All members live in the companion object and keep no fields of their own. Shared state
 * sits in SmallOfficeUtilsConstants preferences, such as the backend token, the client
 * installation id, the saved recurrent tasks and the login counters. Registration comes first:
 * getRegisterData stores the installation id, and a successful doRegister saves the response and
 * token, schedules the login and ping workers, and pulls settings and active tasks. Later calls
 * read those stored values, and executeTasks reconciles the server's task list with the saved one,
 * cancelling or scheduling WorkManager jobs keyed by task id.
 */
package com.cyderel.smalloffice.retrofit

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyderel.smalloffice.AppEvents.DeviceNameChangedEvent
import com.cyderel.smalloffice.AppEvents.UninstallAppEvent
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antitheft.functionality.ActiveTasks
import com.cyderel.smalloffice.antitheft.functionality.AntitheftComponentEventDetails
import com.cyderel.smalloffice.antitheft.functionality.AntitheftComponentStatusEvent
import com.cyderel.smalloffice.antitheft.functionality.CommandExecutor
import com.cyderel.smalloffice.antitheft.functionality.TasksData
import com.cyderel.smalloffice.antivirus.EventsAntivirus.AntivirusUserEventToUpload
import com.cyderel.smalloffice.antivirus.EventsAntivirus.ComponentStatusType
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventInfectionStatus
import com.cyderel.smalloffice.antivirus.EventsAntivirus.TasksRecurrences
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusService
import com.cyderel.smalloffice.gui.DisabledDeviceActivity
import com.cyderel.smalloffice.gui.ErrorActivity
import com.cyderel.smalloffice.gui.ExpiredSubscriptionActivity
import com.cyderel.smalloffice.gui.MainActivity
import com.cyderel.smalloffice.gui.MaximumSlotsReachedActivity
import com.cyderel.smalloffice.antivirus.ui.NoInternetActivity
import com.cyderel.smalloffice.gui.ProgressDialog
import com.cyderel.smalloffice.gui.RegistrationFailedActivity
import com.cyderel.smalloffice.gui.RegistrationNoTokenErrorActivity
import com.cyderel.smalloffice.retrofit.retrofitModel.AuthorizationResponse
import com.cyderel.smalloffice.retrofit.retrofitModel.DeviceInfo
import com.cyderel.smalloffice.retrofit.retrofitModel.ErrorReponse
import com.cyderel.smalloffice.retrofit.retrofitModel.LoginData
import com.cyderel.smalloffice.retrofit.retrofitModel.PingServerData
import com.cyderel.smalloffice.retrofit.retrofitModel.PlatformInfo
import com.cyderel.smalloffice.retrofit.retrofitModel.RegisterData
import com.cyderel.smalloffice.workers.ServerPingWorker
import com.cyderel.smalloffice.workers.SilentLoginWorker
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.net.UnknownHostException
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.joda.time.DateTime
import org.joda.time.Duration
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no instance state; callers reach everything through the companion object, as
 * RetrofitUtils.method(...).
 */
class RetrofitUtils {

    companion object {
        const val SCHEDULE_TAG = "SMO_SILENT_LOGIN"
        /**
         * Log tag used when fetching active tasks fails.
         */
        const val TAG = "RetrofitUtils"

        /**
         * Stops one task everywhere it is tracked: the WorkManager unique work named by the task
         * id, the saved active-task list and its stored occurrences. The list removal uses
         * Kotlin's minus, which drops only the first element equal to task, so it relies on
         * TasksData equality.
         */
        private fun cancelTask(task: TasksData, ctx: Context) {

            WorkManager.getInstance(ctx).cancelUniqueWork(task.id)

            val setTask: List<TasksData> = SmallOfficeUtilsConstants.getTasksActiveTasksFromSharedPreferences(ctx)
            SmallOfficeUtilsConstants.saveActiveTasksInSharedPreferences(ctx, setTask - task)
            SmallOfficeUtilsConstants.removeOccurrencesFromSharedPreferences(ctx, task.id)
            // Blocks on the WorkManager future to read the work state after cancelling; see
            // getStateOfWork.
            getStateOfWork(ctx, task)
        }

        /**
         * Cancels each given task in turn; an empty list does nothing.
         */
        private fun cancelAllTasks(ctx: Context, tasksToCancel: List<TasksData>) {

            for (task: TasksData in tasksToCancel) {
                cancelTask(task, ctx)
            }
        }

        /**
         * Entry point for a task list from the server. An empty or absent list clears everything.
         * Otherwise tasks are split by recurrence: above zero they are recurrent and kept in
         * preferences, and zero or below they are one-time scans run at once. Because recurrence is
         * an Int, the two filters cover every task exactly once.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        internal fun executeTasks(activeTasks: ActiveTasks, ctx: Context) {
            when (activeTasks.tasks?.size) {
                0, null -> clearAllTasks(ctx)
                else -> {

                    val setOfTasksRecurrent: List<TasksData>? = activeTasks.tasks?.filter { x -> x.recurrence > 0 }
                    val setOfTasksOneTimeScan: List<TasksData>? = activeTasks.tasks?.filter { x -> x.recurrence < 1 }

                    // The previous list must be read before the next line overwrites it with the
                    // server's recurrent tasks, because the comparison below needs the old
                    // contents.
                    val savedActiveTasks: List<TasksData> = SmallOfficeUtilsConstants.getTasksActiveTasksFromSharedPreferences(ctx)
                    SmallOfficeUtilsConstants.saveActiveTasksInSharedPreferences(ctx, setOfTasksRecurrent)
                    print("TaskDataWithRecurrence : ${Gson().toJson(setOfTasksRecurrent)}")

                    // Example: saved ids a, b, c and server ids b, c, d give a and d. The !!
                    // expects the server list to be present.
                    val distinctTasks: List<TasksData> = getDistinctTasks(savedActiveTasks, setOfTasksRecurrent!!)

                    // Each saved task that the server no longer sends (a above) is cancelled, and
                    // all recurrent server tasks are scheduled again.
                    for (task: TasksData in distinctTasks.filter { it in savedActiveTasks }) {
                        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Diff tasks  saved vs sync from server : ${task.id}", Log.DEBUG)
                        cancelTask(task, ctx)
                    }
                    setupScheduledTasksAndRun(setOfTasksRecurrent, ctx)

                    // A null one-time list also passes this check; runOneTimeScan then ignores it.
                    if (!(setOfTasksOneTimeScan?.size == 0)) {
                        runOneTimeScan(setOfTasksOneTimeScan, ctx)
                    }
                }
            }
        }

        /**
         * Starts the antivirus service for a scan when the client settings ask for a scan on
         * registration and no scan is running. From Android O, a service started from the
         * background must be a foreground service, hence startForegroundService, which requires
         * the service to call startForeground soon after.
         */
        fun scanningOnInstall(ctx: Context) {
            val scanOnRegister: Boolean = SmallOfficeUtilsConstants.getSettingsClientFromSharedPreferences(ctx).registerScan
            BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "scanOnInstall is  : $scanOnRegister", Log.DEBUG)
            if (scanOnRegister) {
                if (!CyderelAntivirusService.isScanning()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(Intent(ctx, CyderelAntivirusService::class.java))
                    } else {
                        ctx.startService(Intent(ctx, CyderelAntivirusService::class.java))
                    }
                }
            }
        }

        /**
         * Works like scanningOnInstall but is driven by the bootScan setting.
         */
        fun scanningOnFirstBoot(ctx: Context) {
            val scanOnBoot: Boolean = SmallOfficeUtilsConstants.getSettingsClientFromSharedPreferences(ctx).bootScan
            BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "isFirstBoot is  : $scanOnBoot", Log.DEBUG)
            if (scanOnBoot) {
                if (!CyderelAntivirusService.isScanning()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(Intent(ctx, CyderelAntivirusService::class.java))
                    } else {
                        ctx.startService(Intent(ctx, CyderelAntivirusService::class.java))
                    }
                }
            }
            // Runs whether or not a scan was started, so the boot is recorded even when bootScan
            // is off or a scan is already running.
            SmallOfficeUtilsConstants.setFirstBoot(ctx)
        }

        /**
         * Used when the server returns an empty task list: cancels every saved task's work, then
         * deletes the saved list. Cancelling comes first because it reads that list.
         */
        private fun clearAllTasks(ctx: Context) {

            val allActiveTasksInSharedPref: List<TasksData> = SmallOfficeUtilsConstants.getTasksActiveTasksFromSharedPreferences(ctx)
            cancelAllTasks(ctx, allActiveTasksInSharedPref)
            emptyActiveTasks(ctx)
        }

        /**
         * Schedules each recurrent quick or full scan and skips other commands. difference is the
         * delay in minutes before the first run; it stays 0 when the start time is now or past, so
         * such tasks start without delay. The recurrence value then picks a single scheduled scan,
         * an immediate scan or a repeating scan.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        private fun setupScheduledTasksAndRun(activeTasks: List<TasksData>, ctx: Context) {

            for (t: TasksData in activeTasks) {
                if (t.command == "quickscan" || t.command == "fullscan") {

                    val now = Date()
                    var difference: Long = 0
                    // startTimeUnix is in seconds; multiplying by 1000 gives the milliseconds
                    // DateTime expects.
                    val startTime: Date = DateTime(1000L * t.startTimeUnix).toDate()
                    if ((startTime.compareTo(now) > 0)) {
                        difference = getMinutesUntilScheduledStart(t.startTimeUnix)
                    }
                    BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Difference in minutes : $difference", Log.DEBUG)

                    when (t.recurrence) {
                        TasksRecurrences.oneTimeScheduled.recurrences -> {
                            CommandExecutor.runScheduleScanOneTime(t, ctx, difference)
                        }
                        TasksRecurrences.oneTimeNow.recurrences -> {
                            CommandExecutor.scanDeviceTask(ctx, t)
                        }
                        else -> {
                            CommandExecutor.scheduleRepeatScan(t, ctx, difference)
                        }
                    }
                }
            }
        }

        /**
         * Starts an immediate scan for every one-time task; null means there is nothing to run.
         */
        private fun runOneTimeScan(oneTimeScanTasks: List<TasksData>?, ctx: Context) {
            if (oneTimeScanTasks != null) {
                for (t: TasksData in oneTimeScanTasks) {
                    CommandExecutor.scanDeviceTask(ctx, t)
                }
            }
        }

        // Tasks whose ids appear in only one of the two lists
        private fun getDistinctTasks(savedActiveTasksList: List<TasksData>, activeTasksFromServerSync: List<TasksData>): List<TasksData> {

            // Matching is by id only, so a task that kept its id but changed other fields is not
            // in the result. Tasks from the saved list come first, then those from the server.
            val savedIds = savedActiveTasksList.map { x -> x.id }
            val serverIds = activeTasksFromServerSync.map { x -> x.id }

            val intersection = savedIds.intersect(serverIds)

            return (savedActiveTasksList + activeTasksFromServerSync).filter { x -> !intersection.contains(x.id) }
        }


        /**
         * Drops every saved active task from preferences. The WorkManager jobs are not touched
         * here, which is why clearAllTasks cancels them first.
         */
        private fun emptyActiveTasks(ctx: Context) {
            SmallOfficeUtilsConstants.deleteAllActiveTasksInSharedPreferences(ctx)
        }

        /**
         * Uses reflection to find the VERSION_CODES constant whose value equals the running
         * SDK_INT and returns its name, for example O on SDK 26. The fields are static, so the
         * receiver passed to getInt is ignored. If several constants share the value, whichever
         * reflection lists first wins; with no match the result is an empty string.
         */
        private fun getAndroidVersion(): String {
            val fields = Build.VERSION_CODES::class.java.fields
            for (field in fields) {
                val fieldName = field.name
                var fieldValue = -1

                try {
                    fieldValue = field.getInt(Any())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (fieldValue == Build.VERSION.SDK_INT) {
                    return fieldName
                }
            }
            return ""
        }

        /**
         * Fetches the active tasks of this installation from the server and executes them
         *
         * @param ctx Application context
         */

        fun getActiveTasks(ctx: Context) {

            // The stored backend token authorizes the call, and the task list is requested for the
            // client installation id saved at registration. The request is asynchronous. Only a
            // 200 reply is parsed and passed to executeTasks; other codes and failures leave the
            // saved tasks unchanged.
            val authorizationService: RetrofitAPIService = AuthorizationServiceFactory.getRetrofitAPIService(getBackendAuthToken(ctx), ctx)

            val callActiveTasks: Call<ResponseBody> = authorizationService.getActiveTasks(SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx))
            callActiveTasks.enqueue(object : Callback<ResponseBody> {

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == 200) {
                        val gson = Gson()
                        // Gson reads the body stream directly into ActiveTasks.
                        val data: ActiveTasks = gson.fromJson(response.body()?.charStream(), ActiveTasks::class.java)
                        executeTasks(data, ctx)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    BGLog.Log(TAG, "Fail To Get ActiveTasks ..", Log.DEBUG)
                }
            })
        }

        /**
         * Builds the login request from getLoginData, which yields null without READ_PHONE_STATE,
         * and from the counters kept by earlier logins. A scheduled login runs synchronously so
         * the caller gets the real outcome; any other login is enqueued and the method returns
         * true at once.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun doLogin(ctx: Context, isScheduledLogin: Boolean):Boolean {

            val authorizationService: AuthorizationService = AuthorizationServiceFactory.getAuthorizationService(getBackendAuthToken(ctx), ctx)
            val callLogin: Call<AuthorizationResponse> = authorizationService.loginUser(getLoginData(ctx))
            val now: DateTime = DateTime.now()
            val jodaLastSuccessLogin =SmallOfficeUtilsConstants.getLastSuccessfullyLoginDateTime(ctx)
            val unableToConnectCount = SmallOfficeUtilsConstants.getUnableToConnectCount(ctx)
            // When the stored timestamp is the empty string, now is parsed instead, so the hour
            // difference comes out as zero.
            val jodaBetweenLogins = DateTime.parse(if (jodaLastSuccessLogin == "") now.toString() else jodaLastSuccessLogin)
            // Whole hours from the last successful login to now; doOnLoginResponse
            // compares this value against 72.
            val hoursDiffBetLogins = Duration(jodaBetweenLogins, now).standardHours

            if (isScheduledLogin) {
                return doSynchronousLogin(callLogin, ctx, unableToConnectCount, hoursDiffBetLogins)
            }
           return doAsynchronousLogin(callLogin, ctx, unableToConnectCount, hoursDiffBetLogins)
        }

        /**
         * Sends the installation id as JSON and waits for the reply, so it must not run on the
         * main thread, where Android rejects network calls. The result is true only for a 2xx
         * reply. A network error is thrown by execute as an IOException rather than returned as
         * false.
         */
        fun doPingServer(ctx: Context): Boolean {
            val authorizationService: RetrofitAPIService = AuthorizationServiceFactory.getRetrofitAPIService(getBackendAuthToken(ctx), ctx)
            val pingServerData = PingServerData(SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx))
            val json = Gson().toJson(pingServerData)
            val body = RequestBody.create(MediaType.parse("application/json"), json)
            val clientInstallationId: String = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            val authorizationResponseCall: Call<ResponseBody> = authorizationService.pingServer(clientInstallationId, body)
            val response = authorizationResponseCall.execute()
                   return if(response.isSuccessful) {
                        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Server responded to  ping...", Log.DEBUG)
                        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Server responded to  ping with success", Log.DEBUG)
                       response.isSuccessful
                    }
                    else {
                        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Fail silent the ping...", Log.DEBUG)
                       false
                    }
        }

        /**
         * Blocking variant used for scheduled logins; it returns the result of doOnLoginResponse.
         */
        private fun doSynchronousLogin(callLogin: Call<AuthorizationResponse>, ctx: Context, unableToConnectCount: Int, jodaBetweenLogins: Long): Boolean {
           val response = callLogin.execute()
           return doOnLoginResponse(response, ctx, unableToConnectCount, jodaBetweenLogins)
        }

        /**
         * Non-blocking variant: the reply is handled later in the callback, and a transport
         * failure is ignored. The returned true therefore says only that the call was queued.
         */
        private fun doAsynchronousLogin(callLogin: Call<AuthorizationResponse>, ctx: Context, unableToConnectCount: Int, jodaBetweenLogins: Long): Boolean {
            callLogin.enqueue(object : Callback<AuthorizationResponse> {
                override fun onResponse(call: Call<AuthorizationResponse>, response: Response<AuthorizationResponse>) {
                    doOnLoginResponse(response, ctx, unableToConnectCount, jodaBetweenLogins)
                }
                override fun onFailure(call: Call<AuthorizationResponse>, t: Throwable) {
                }
            })
           return true
        }

        /**
         * Applies a login reply to the stored state. A 200 reply clears the disabled and expired
         * flags, records the time, resets the failure counter and hides the unable-to-connect
         * message. Other 2xx codes return true without touching state.
         */
        internal fun doOnLoginResponse(response: Response<AuthorizationResponse>, ctx: Context, unableToConnectCount: Int, jodaBetweenLogins: Long): Boolean {
            // count is a local copy of the stored counter; it is saved back after a failed reply.
            var count = unableToConnectCount
            if (response.isSuccessful) {
                if (response.code() == 200) {
                // Checked before the flags are reset on the lines below, otherwise a previously
                // disabled or expired device would never get MainActivity relaunched.
                if (SmallOfficeUtilsConstants.isDeviceDisabled(ctx) || SmallOfficeUtilsConstants.isExpired(ctx)) {
                    val commandLaunch = Intent(ctx, MainActivity::class.java)
                    // NEW_TASK is required because ctx may not be an Activity, for example when a
                    // worker triggers the login.
                    commandLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(commandLaunch)
                }
                SmallOfficeUtilsConstants.setDeviceIsDisabled(ctx, false)
                SmallOfficeUtilsConstants.setIsExpired(ctx, false)
                val currentLogin = DateTime.now().toString()
                SmallOfficeUtilsConstants.setLastSuccessfullyLoginDateTime(ctx, currentLogin)
                SmallOfficeUtilsConstants.setUnableToConnectCount(ctx, 0)
                SmallOfficeUtilsConstants.setShouldShowMessageUnableToConnectInMainScreen(ctx, false)
            }
            } else {
                val gson = Gson()
                // The error body is parsed as ErrorReponse to read the server's reponseCode; an
                // empty or non-JSON body gives null and counts as any other failure.
                val errorReponse = try { gson.fromJson(response.errorBody()?.charStream(), ErrorReponse::class.java) } catch (e: JsonParseException) { null }

                // Code 5 marks the subscription expired and code 6 marks the device disabled, each
                // opening its screen. Any other code counts as a failed attempt and replaces the
                // silent login schedule with the 20-minute one from rescheduleLogin.
                when (errorReponse?.reponseCode) {
                    5 -> {
                        SmallOfficeUtilsConstants.setIsExpired(ctx, true)
                        val commandLaunch = Intent(ctx, ExpiredSubscriptionActivity::class.java)
                        commandLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(commandLaunch)
                    }
                    6 -> {
                        SmallOfficeUtilsConstants.setDeviceIsDisabled(ctx, true)
                        val commandLaunch = Intent(ctx, DisabledDeviceActivity::class.java)
                        commandLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  //Indicates that an activity being started will be launched into a new task
                        ctx.startActivity(commandLaunch)
                    }
                    else -> {
                        // Example: with 48 earlier failures and hours at 72, the unable-to-connect
                        // message is enabled; fewer failures or fewer hours only reschedule.
                        if ((count >= 48) && jodaBetweenLogins >= 72) {
                            count++
                            rescheduleLogin("SILENT_LOGIN")
                            SmallOfficeUtilsConstants.setShouldShowMessageUnableToConnectInMainScreen(ctx, true)
                        } else {
                            count++
                            rescheduleLogin("SILENT_LOGIN")

                        }
                    }
                }
                // This check uses the count after its increment and a strict hour comparison. For
                // example, a stored 47 that became 48 above sets the message here once hours
                // exceed 72. Codes 5 and 6 leave the count unchanged.
                if ((count >= 48) && jodaBetweenLogins > 72) {
                    SmallOfficeUtilsConstants.setShouldShowMessageUnableToConnectInMainScreen(ctx, true)
                }
                SmallOfficeUtilsConstants.setUnableToConnectCount(ctx, count)
            }

            // 2xx replies give true and everything else gives false, including codes 5 and 6.
            return response.isSuccessful
        }
        /**
         * Fetches all the information that describe the device from the OS that is later used in [doLogin]
         *
         * @param ctx Application context
         */

        @SuppressLint("HardwareIds", "MissingPermission")
        fun getLoginData(ctx: Context): LoginData? {
            // Assembles the login payload from system services and stored preferences. The
            // permission check comes before the IMEI read because getDeviceId needs
            // READ_PHONE_STATE; null is returned when the permission is missing.
            val loginDataStorage = LoginData()
            val deviceInfo = DeviceInfo()
            val platformInfo = PlatformInfo()
            val mTelephonyMgr: TelephonyManager  = ctx.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val wifiManager: WifiManager  = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null //NB: null object is send in case permission are not granted
            }

           val deviceIMEI = mTelephonyMgr.deviceId

            deviceInfo.deviceType = "2"
            val deviceName: String = getDeviceNameByUser(ctx)
            deviceInfo.deviceModel = deviceName
            // Compared with the stored name before the new name is saved below, so a rename since
            // the last login raises the flag marking the name as changed by the user.
            if (deviceName != SmallOfficeUtilsConstants.getDeviceNameByUserStored(ctx)) {
                SmallOfficeUtilsConstants.saveFlagDeviceNameChangedByUser(ctx, true)
            }

            SmallOfficeUtilsConstants.saveDeviceNameByUser(ctx, deviceName)
            deviceInfo.clientInstallationId = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            // The MAC of the current Wi-Fi connection as reported by WifiManager; recent Android
            // versions do not expose the real hardware address to apps.
            deviceInfo.deviceMAC = wifiManager.getConnectionInfo().macAddress
            platformInfo.version = Build.VERSION.RELEASE

            // A name-based (version 3, MD5) UUID of the ANDROID_ID bytes with hyphens removed,
            // giving 32 hex characters that stay the same for as long as ANDROID_ID does.
            // Registration uses the same value as the client installation id.
            platformInfo.productId = UUID.nameUUIDFromBytes(android.provider.Settings.Secure.getString(ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID).toByteArray()).toString().replace("-", "")
            // deviceIMEI is the telephony id, or productId when that is null or empty.
            if (deviceIMEI == null || deviceIMEI.isEmpty()) {
                deviceInfo.deviceIMEI = platformInfo.productId
            } else {
                deviceInfo.deviceIMEI = deviceIMEI
            }

            // The platform name is the VERSION_CODES constant name found by getAndroidVersion.
            platformInfo.name = getAndroidVersion()
            platformInfo.platformType = "2"
            deviceInfo.platformInfo = platformInfo

            loginDataStorage.deviceInfo = deviceInfo
            loginDataStorage.cid = "52"
            loginDataStorage.affiliate = "bullguardsmo"
            loginDataStorage.subAffiliate = "bullguardsmo"

            // Called just before FCM_TOKEN is read; the payload's uuid comes from that shared
            // field.
            SmallOfficeUtilsConstants.readFCMTokenFromSharedPrefs(ctx)
            loginDataStorage.uuid = SmallOfficeUtilsConstants.FCM_TOKEN
            // serverInstallationId comes from the registration response that doRegister saves on
            // success.
            loginDataStorage.serverInstallationId =  SmallOfficeUtilsConstants.getStoredAuthorizationResponse(ctx).serverInstallationId
            return loginDataStorage
        }

        /**
         * Shifts a Unix time in seconds by the local zone's raw UTC offset, plus one hour when the
         * zone is currently in daylight time. The daylight test uses the current moment, not
         * timeUnix. Example: UTC+2 gives 7,200 s, or 10,800 s in daylight time, so 1,000,000
         * becomes 989,200.
         */
        fun getNowTimeNoGMT(timeUnix: Long): Long { //in seconds
            val offsetFromUtc: Int = GregorianCalendar().timeZone.rawOffset // offset in ms
            println("GMT offset in SECONDS:  GET NOW TIME NO GMT : " + TimeUnit.SECONDS.convert(offsetFromUtc.toLong(), TimeUnit.MILLISECONDS))
            var offsetSeconds = TimeUnit.SECONDS.convert(offsetFromUtc.toLong(), TimeUnit.MILLISECONDS)
            if (TimeZone.getDefault().inDaylightTime(Date())) {
                offsetSeconds += 3600
            }
            return timeUnix - offsetSeconds
        }

        /**
         * Minutes to wait before a task's first run: the absolute gap between its start time and
         * now in whole minutes, truncated, minus the local raw offset in minutes (plus 60 in
         * daylight time), plus one. Example: a start 120 minutes away in a UTC+1 zone outside
         * daylight time gives 120 - 60 + 1 = 61. setupScheduledTasksAndRun calls it only for start
         * times in the future.
         */
        private fun getMinutesUntilScheduledStart(timeUnix: Long): Long {

            val fromTasksTimeUnix: Date = DateTime(timeUnix * 1000).toDate()
            val normalUTCDate: Date = Date()
            val offsetFromUtc: Int = GregorianCalendar().timeZone.rawOffset // offset in ms
            println("GMT offset in minutes " + TimeUnit.MINUTES.convert(offsetFromUtc.toLong(), TimeUnit.MILLISECONDS))

            var offsetMinutes = TimeUnit.MINUTES.convert(offsetFromUtc.toLong(), TimeUnit.MILLISECONDS)

            if (TimeZone.getDefault().inDaylightTime(normalUTCDate)) {
                offsetMinutes += 60
            }

            return Math.abs((fromTasksTimeUnix.getTime() - normalUTCDate.time) / (60 * 1000)).toInt() - offsetMinutes + 1
        }

        /**
         * Registers the device on the server side
         * If the response is Ok it means the device has been successfully registered
         *
         * @param ctx Application context
         */
        fun doRegister(ctx: Context) {
            // Without a stored backend token the request cannot be authorized, so the no-token
            // screen opens instead. With a token, a progress dialog is shown and the request is
            // enqueued after one second through a Handler bound to the calling thread's Looper.
            // This method must therefore run on a thread that has a Looper, normally the main
            // thread.
            val authKey = getBackendAuthToken(ctx)
            if (authKey != "" && authKey != null && authKey.isNotEmpty()) {
                val authorizationService: AuthorizationService = AuthorizationServiceFactory.getAuthorizationService(authKey, ctx)
                val authorizationResponseCall: Call<AuthorizationResponse> = authorizationService.registerUser(getRegisterData(ctx))
                val dialog: Dialog = ProgressDialog.progressDialog(ctx)
                dialog.show()
                val handler = Handler()
                handler.postDelayed({
                    authorizationResponseCall.enqueue(object : Callback<AuthorizationResponse> {
                        override fun onResponse(call: Call<AuthorizationResponse>, response: Response<AuthorizationResponse>) {
                            // The dialog is dismissed on every reply, as it is on failure, before
                            // any screen is started.
                            if (dialog.isShowing) dialog.dismiss()

                            if (response.isSuccessful) {
                                val bodyResponse: AuthorizationResponse? = response.body()
                                val responseJson = Gson().toJson(bodyResponse)
                                // The response must be saved before login is scheduled, because
                                // getLoginData reads serverInstallationId from it.
                                SmallOfficeUtilsConstants.saveRegisterResponse(responseJson, ctx)
                                SmallOfficeUtilsConstants.setAlreadyRegistered(ctx)
                                // Keeps a file copy of the token this registration used.
                                SmallOfficeUtilsConstants.writeTokenInInternalFile(ctx, authKey)
                                // Both schedules use REPLACE, so registering again resets the
                                // workers instead of stacking them.
                                scheduleLogin("SILENT_LOGIN")
                                schedulePingServer("PING_SERVER")

                                // Pulls the server settings, tagged as coming from registration,
                                // then the active tasks, which getActiveTasks passes to
                                // executeTasks.
                                CommandExecutor.syncSettingsFromServerToClient(ctx, SmallOfficeUtilsConstants.CALL_SYNC_SETTINGS_FROM_REGISTRATION)
                                getActiveTasks(ctx)

                            } else {
                                val errorInternal = ctx.resources.getString(R.string.an_error_has_occurred)
                                // For 401, 402 and 403 the ErrorReponse code picks the screen: 1,
                                // 2, 5, 6 and 7 show the server message in ErrorActivity, 3 opens
                                // the expired-subscription screen and 4 the maximum-slots screen;
                                // other codes open nothing. 400 and 500 map to fixed screens, and
                                // any other status opens none.
                                when (response.code()) {
                                    401, 403, 402 -> {
                                        val gson = Gson()
                                        val errorReponse = try { gson.fromJson(response.errorBody()?.charStream(), ErrorReponse::class.java) } catch (e: JsonParseException) { null }
                                        when (errorReponse?.reponseCode) {
                                            1, 2, 5, 6, 7 -> {
                                                val responseMessage = errorReponse!!.responseMessage
                                                // server_error_code is a format string that takes
                                                // the numeric code and the server message.
                                                val message = String.format(ctx.resources.getString(R.string.server_error_code), errorReponse.reponseCode, responseMessage)
                                                val commandLaunch = Intent(ctx, ErrorActivity::class.java)
                                                val errorAuthServer = "Error message  from server $message and internal error message to display $errorInternal : reponseMessageServer: $responseMessage"
                                                val bundle = Bundle()
                                                bundle.putString("ERROR_MESSAGE", "$message $errorInternal")
                                                bundle.putString("SERVER_ERROR_MESSAGE", responseMessage)
                                                commandLaunch.putExtras(bundle)
                                                ctx.startActivity(commandLaunch)
                                            }
                                            3 -> {
                                                ctx.startActivity(Intent(ctx, ExpiredSubscriptionActivity()::class.java))
                                            }
                                            4 -> {
                                                ctx.startActivity(Intent(ctx, MaximumSlotsReachedActivity()::class.java))
                                            }
                                        }
                                    }
                                    400 -> {
                                        val commandLaunch = Intent(ctx, RegistrationFailedActivity::class.java)
                                        ctx.startActivity(commandLaunch)
                                    }
                                    500 -> {
                                        val message = String.format(ctx.resources.getString(R.string.server_error_code), 500, "")
                                        val commandLaunch = Intent(ctx, ErrorActivity::class.java)
                                        commandLaunch.putExtra("ERROR_MESSAGE", "$message $errorInternal")
                                        ctx.startActivity(commandLaunch)
                                    }
                                }
                                // After any error reply an Activity caller is finished, whether or
                                // not a screen was opened.
                                if (ctx is Activity) {
                                    ctx.finish()
                                }
                            }
                        }

                        // A transport failure picks its message by exception type: unknown host,
                        // SSL problem, or the raw exception message. A missing connection opens a
                        // separate screen instead.
                        override fun onFailure(call: Call<AuthorizationResponse>, t: Throwable) {
                            if (dialog.isShowing) {
                                dialog.dismiss()
                            }
                            var commandExit: Intent = Intent(ctx, ErrorActivity::class.java)
                            if (t is UnknownHostException) {
                                commandExit.putExtra("ERROR_MESSAGE", ctx.resources.getString(R.string.unknown_host_exception))
                            } else if (t is SSLException) {
                                commandExit.putExtra("ERROR_MESSAGE", ctx.resources.getString(R.string.ssl_exception_message))
                            } else if (t is NoConnectivityException) {
                                commandExit = Intent(ctx, NoInternetActivity::class.java)
                            } else {
                                commandExit.putExtra("ERROR_MESSAGE", t.message)
                            }
                            ctx.startActivity(commandExit)
                            if (ctx is Activity) {
                                ctx.finish()
                            }
                        }
                    })
                }, 1000)
            } else {
                val commandIntent = Intent(ctx, RegistrationNoTokenErrorActivity::class.java)
                ctx.startActivity(commandIntent)
            }
        }

        /**
         * Collects the device information sent to the server during the registration process
         *
         * @param ctx Application context
         */
        @SuppressLint("HardwareIds")
        fun getRegisterData(ctx: Context): RegisterData? {
            // Follows the same collection steps as getLoginData, adds the app version and leaves
            // out serverInstallationId, which exists only after registration. Returns null when
            // READ_PHONE_STATE is not granted, before anything is stored.
            val registerDataStorage = RegisterData()
            val deviceInfo = DeviceInfo()
            val platformInfo = PlatformInfo()
            val mTelephonyMgr: TelephonyManager = ctx.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val wifiManager: WifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null
            }

            val deviceIMEI = mTelephonyMgr.getDeviceId()
            deviceInfo.deviceType = "2"
            val deviceName: String = getDeviceNameByUser(ctx)
            deviceInfo.deviceModel = deviceName
            SmallOfficeUtilsConstants.saveDeviceNameByUser(ctx, deviceName)
             deviceInfo.deviceMAC = wifiManager.getConnectionInfo().macAddress
            platformInfo.version = Build.VERSION.RELEASE

            platformInfo.productId = UUID.nameUUIDFromBytes(android.provider.Settings.Secure.getString(ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID).toByteArray()).toString().replace("-", "")
            if (deviceIMEI == null || deviceIMEI.isEmpty()) {
                deviceInfo.deviceIMEI = platformInfo.productId
            }
            // The client installation id is derived from ANDROID_ID here and saved below; later
            // backend calls send it as the installation id.
            deviceInfo.clientInstallationId = platformInfo.productId
            platformInfo.name = getAndroidVersion()
            platformInfo.platformType = "2"
            deviceInfo.platformInfo = platformInfo

            registerDataStorage.deviceInfo = deviceInfo
            registerDataStorage.cid = "52"
            // versionName comes from this app's own PackageInfo.
            val pInfo: PackageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val version = pInfo.versionName
            registerDataStorage.appVersion = version
            registerDataStorage.affiliate = "bullguardsmo"
            registerDataStorage.subAffiliate = "bullguardsmo"
            SmallOfficeUtilsConstants.readFCMTokenFromSharedPrefs(ctx)
            // Saved while the payload is built, so the id is stored even if the registration
            // request later fails.
            SmallOfficeUtilsConstants.saveClientInstallationIdInSharedPreferences(ctx, deviceInfo.clientInstallationId)
            registerDataStorage.uuid = SmallOfficeUtilsConstants.FCM_TOKEN
            return registerDataStorage
        }

        /**
         * The function is responsible of getting the value of the CUSTOM Device NAme that will be send to server
         *
         * @param ctx Application context
         */
        fun getDeviceNameByUser(ctx: Context): String {
            // Tries the bluetooth_name key in Settings.Secure, then in Settings.System, and
            // finally joins MANUFACTURER and MODEL with a space, so the result is never null.
            var deviceName: String?
            deviceName = android.provider.Settings.Secure.getString(ctx.contentResolver, "bluetooth_name")
            if (deviceName == null) {
                deviceName = android.provider.Settings.System.getString(ctx.contentResolver, "bluetooth_name")
                if (deviceName == null) {
                    deviceName = Build.MANUFACTURER + " " + Build.MODEL
                }
            }
            return deviceName
        }

        /**
         * The function is responsible of scheduling a worker if the device has to login again
         *
         * @param tag designates the unique work name
         */
        private fun rescheduleLogin(tag: String) {
            // Replaces the named periodic silent login with one that runs every 20 minutes while a
            // network is connected. The first run comes after 15 minutes, with a linear 20-minute
            // backoff when the worker asks to retry. REPLACE cancels any work under the same name,
            // so this overrides the 15-minute period that scheduleLogin set for SILENT_LOGIN.
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val periodicLogin = PeriodicWorkRequest.Builder(
                    SilentLoginWorker::class.java,
                    20, TimeUnit.MINUTES
            )
                    .setConstraints(constraints)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 20, TimeUnit.MINUTES)
                    .build()
            // The no-argument getInstance returns the application-wide instance and requires
            // WorkManager to be initialized already.
            WorkManager.getInstance().enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, periodicLogin)
        }

        /**
         * The function is responsible of scheduling a worker that will login the device each 15 minutes
         *
         * @param tag designates the unique work name
         */
        fun scheduleLogin(tag: String) {
            // 15 minutes is WorkManager's minimum period for periodic work. The first run comes
            // after 15 minutes, retries back off linearly by 30 minutes, and runs happen only
            // while a network is connected.
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val periodicLogin = PeriodicWorkRequest.Builder(
                    SilentLoginWorker::class.java,
                    15, TimeUnit.MINUTES
            )
                    .setConstraints(constraints)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                    .build()
            WorkManager.getInstance().enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, periodicLogin)
        }

        /**
         * The function is responsible of scheduling a worker that will ping the sever  each 15 minutes
         * @param tag designates the tag
         */
        fun schedulePingServer(tag: String) {
            // Follows the same pattern for the ping worker, whose retries back off linearly by 5
            // minutes.
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val pingServer = PeriodicWorkRequest.Builder(
                    ServerPingWorker::class.java,
                    15, TimeUnit.MINUTES
            )
                    .setConstraints(constraints)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                    .build()
            WorkManager.getInstance().enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, pingServer)
        }

        /**
         * Blocks on WorkManager's future for the unique work named by the task id and returns the
         * state name of the first WorkInfo. No matching work, or an ExecutionException or
         * InterruptedException while waiting, all give CANCELLED. The query runs twice, once for
         * the size and once for the element.
         */
        private fun getStateOfWork(ctx: Context, task: TasksData): String? {
            var state: String? = ""
            try {
                if (WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(task.id).get().size > 0) {
                    val workInfo: WorkInfo = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(task.id).get()[0]
                    state = workInfo.state.toString()
                } else {
                    state = WorkInfo.State.CANCELLED.toString()
                }
            } catch (execution: ExecutionException) {
                state = WorkInfo.State.CANCELLED.toString()
                execution.printStackTrace()
            } catch (interrupted: InterruptedException) {
                state = WorkInfo.State.CANCELLED.toString()
                interrupted.printStackTrace()
            }
            return state
        }

        /**
         * The function is responsible of fetching the current authentication token stored and passed as authorization in the backend API calls
         *
         * @param ctx Application context
         */
        fun getBackendAuthToken(ctx: Context): String? {
            // Returns the token saved in preferences; callers check it for null or empty
            // themselves, as doRegister does.
            return SmallOfficeUtilsConstants.getBackendRegistrationTokenFromSharedPreferences(ctx)
        }

        /**
         * Reports the uninstall for this client installation id. The call is asynchronous and both
         * outcomes are only logged; any HTTP reply, even an error status, is logged as success.
         */
        fun uploadUninstallEvent(ctx: Context) {
            val authorizationService: RetrofitAPIService = AuthorizationServiceFactory.getRetrofitAPIService(getBackendAuthToken(ctx), ctx)
            val event = UninstallAppEvent(SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx))
            val json = Gson().toJson(event)
            val body = RequestBody.create(MediaType.parse("application/json"), json)

            val clientInstallationId: String = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            authorizationService.uploadUninstallEvent(clientInstallationId, body).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "uploading Uninstall event with success !! ", Log.DEBUG)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "failed to upload  Uninstall event !!", Log.DEBUG)
                }
            })
        }


        /**
         * Sends the stored user device name, which getLoginData updates and flags when it changes.
         */
        fun uploadDeviceChangeNameEvent(ctx: Context) {
            val authorizationService: RetrofitAPIService = AuthorizationServiceFactory.getRetrofitAPIService(getBackendAuthToken(ctx), ctx)

            val clientInstallationId = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            val name = SmallOfficeUtilsConstants.getDeviceNameByUserStored(ctx)
            // The !! throws a NullPointerException when no device name has been stored;
            // getLoginData and getRegisterData store it.
            val event = DeviceNameChangedEvent(clientInstallationId, name!!)
            val json = Gson().toJson(event)
            val body = RequestBody.create(MediaType.parse("application/json"), json)

            val clientInstallID: String = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)
            authorizationService.uploadDeviceNameChangeEvent(clientInstallID, body).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "uploading device name change event with success !! ", Log.DEBUG)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "failed to upload  device change event !!", Log.DEBUG)
                }
            })
        }

        fun uploadAvUserCleanMalwareEvent(ctx: Context, eventToUpload: AntivirusUserEventToUpload) {
            val authorizationService: RetrofitAPIService = AuthorizationServiceFactory.getRetrofitAPIService(getBackendAuthToken(ctx), ctx)
            // Only fields marked @Expose are serialized, so the event's other fields are not sent.
            val json = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(eventToUpload)
            val body = RequestBody.create(MediaType.parse("application/json"), json)

            val clientInstallationId: String = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)

            authorizationService.postAntivirusCleanByUserDeviceEvents(clientInstallationId, body).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
        }

        /**
         * Reports the anti-theft component as started or as switched off in settings, depending on
         * isAttOn, as a plain Gson JSON body; the outcome is only logged.
         */
        fun uploadAntitheftComponentStatus(ctx: Context, isAttOn: Boolean) {
            val authorizationService: RetrofitAPIService = AuthorizationServiceFactory.getRetrofitAPIService(getBackendAuthToken(ctx), ctx)
            val eventToUpload = AntitheftComponentStatusEvent()
            if (isAttOn) {
                eventToUpload.eventDetails = AntitheftComponentEventDetails(  ComponentStatusType.ComponentStatusStarted.componentStatusType)
            } else {
                eventToUpload.eventDetails = AntitheftComponentEventDetails(  ComponentStatusType.ComponentStatusSettingsOff.componentStatusType)
            }
            val json = Gson().toJson(eventToUpload)
            val body = RequestBody.create(MediaType.parse("application/json"), json)

            val clientInstallationId: String = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)

            authorizationService.updateAntitheftStatus(clientInstallationId, body).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Success  to update is ATT ON to:  $isAttOn ", Log.DEBUG)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Fail  to update ATT status!! ", Log.DEBUG)
                }
            })
        }

        fun uploadDeviceStatusAvEvent(ctx: Context, eventDeviceStatus: EventInfectionStatus) {
            val authorizationService: RetrofitAPIService = AuthorizationServiceFactory.getRetrofitAPIService(getBackendAuthToken(ctx), ctx)
            val json = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(eventDeviceStatus)
            val body = RequestBody.create(MediaType.parse("application/json"), json)

            val clientInstallationId: String = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(ctx)

            authorizationService.postAntivirusEventDeviceStatus(clientInstallationId, body).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
        }
    }

}
