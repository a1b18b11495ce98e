/*
 * Drives the app's backend flows under Robolectric against a local HTTP server from TestSupport,
 * whose answers come from files the tests write into its data directory (devices.txt,
 * settings/<client>.json, tasks/<client>.json) and which it writes back (events.txt, pings.txt).
 * Each test seeds those files and the app's shared preferences, then starts the launcher activity,
 * enqueues a worker or calls RetrofitUtils directly. It then checks which activity or service was
 * started, what the preferences hold and which unique work is queued. setUp must run before
 * everything else so the server is up and the network reads as validated, and asynchronous results
 * are polled with waitFor rather than assumed after one looper pass.
 */
package com.cyderel.smalloffice.retrofit

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings.Secure
import android.telephony.TelephonyManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.TestSupport
import com.cyderel.smalloffice.TestSupport.waitFor
import com.cyderel.smalloffice.antitheft.functionality.ActiveTasks
import com.cyderel.smalloffice.antitheft.functionality.CydeRelDeviceAdminReceiver
import com.cyderel.smalloffice.antitheft.ui.AntitheftEnableDeviceAdminInfoActivity
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusService
import com.cyderel.smalloffice.antivirus.ui.EulaActivity
import com.cyderel.smalloffice.antivirus.ui.NoInternetActivity
import com.cyderel.smalloffice.gui.DisabledDeviceActivity
import com.cyderel.smalloffice.gui.ErrorActivity
import com.cyderel.smalloffice.gui.ExpiredSubscriptionActivity
import com.cyderel.smalloffice.gui.MainActivity
import com.cyderel.smalloffice.gui.MaximumSlotsReachedActivity
import com.cyderel.smalloffice.gui.RegisterActivity
import com.cyderel.smalloffice.gui.RegistrationNoTokenErrorActivity
import com.cyderel.smalloffice.settings.Settings
import com.cyderel.smalloffice.workers.ScheduledScanWorker
import com.cyderel.smalloffice.workers.ServerPingWorker
import com.cyderel.smalloffice.workers.SilentLoginWorker
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import okhttp3.ResponseBody
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Response
import java.io.File
import java.time.Duration
import java.util.UUID

/** Registration from the launcher, silent login and ping workers, task sync, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    /**
     * The server's data directory, paired with the server by TestSupport.startServer; every file
     * helper below writes into it.
     */
    private lateinit var data: File

    // The device's ANDROID_ID, from which the app derives its client installation id.
    private val androidId = "5d1e7c0a9b3f2468"
    /**
     * Name-based UUID of the ANDROID_ID bytes with its hyphens dropped, giving 32 hex characters;
     * the server keys devices rows, settings and tasks by this value, and the registration test
     * checks the app stored the same one.
     */
    private val client = UUID.nameUUIDFromBytes(androidId.toByteArray()).toString().replace("-", "")

    @Before
    fun setUp() {
        // startServer returns the server and its data directory as a pair; tearDown stops the
        // server after each test.
        TestSupport.startServer().let { server = it.first; data = it.second }
        // Set before any app code runs, so every read of ANDROID_ID yields the value client was
        // computed from.
        Secure.putString(app.contentResolver, Secure.ANDROID_ID, androidId)
        // Online with a validated network, which WorkManager's CONNECTED constraint asks for.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Attaches the capabilities to the shadow's current active network, the one the app and
        // WorkManager query.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        // A zero delay closes the server without waiting for open exchanges to finish.
        server.stop(0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nextActivity(): Intent {
        // The start happens after a network reply on another thread, so this polls; peek leaves
        // the intent queued, then nextStartedActivity consumes it, so successive calls return
        // activities in start order.
        waitFor("an activity") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Drains every started-service intent until the queue yields null; because it consumes them, a
     * later call sees only services started since.
     */
    private fun services() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * Blocks on the future for all WorkInfos enqueued under that unique name; the app uses task
     * ids as well as fixed names for these.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /**
     * Null both when no work has that name and when more than one entry does, since singleOrNull
     * gives null for either.
     */
    private fun state(name: String) = work(name).singleOrNull()?.state

    /** The registration token as the app keeps it: the first line of .smofolder/tokens.txt in its files. */
    private fun tokenFile(token: String?) {
        val f = File(SmallOfficeUtilsConstants.getStorageDir()!!)
        // Deleting the file stands for a device that was given no token; otherwise the token
        // becomes the file's only line.
        if (token == null) f.delete() else f.writeText(token)
    }

    /**
     * One row per line, each ended by a newline; with no rows the file is left empty. From
     * registered() and the assertions below, a row reads server id, client id, token, state,
     * timestamp, model.
     */
    private fun devices(vararg rows: String) = File(data, "devices.txt").writeText(rows.joinToString("") { "$it\n" })

    private fun grantAll() = shadowOf(app).grantPermissions(*RegisterActivity.permissions)

    /** Starts the launcher screen (EULA accepted, permissions granted) and lets doRegister's delayed call go. */
    private fun launch(): RegisterActivity {
        // setup() takes the activity through create, start and resume; the following idleFor
        // advances the paused main looper's clock by one second so callbacks posted with a delay
        // run.
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    /**
     * The task JSON objects, joined by commas, are wrapped as the value of "tasks"; an empty
     * string gives an empty list.
     */
    private fun tasks(json: String) = File(data, "tasks/$client.json").writeText("""{"tasks":[$json]}""")

    private fun task(id: String, recurrence: Int, start: Long) =
        """{"id":"$id","command":"fullscan","recurrence":$recurrence,"startTimeUnix":$start,"scheduled":true}"""

    /**
     * Epoch seconds now plus 3 × 86400 = 259200 seconds, so a start time three days ahead that is
     * never due during a test.
     */
    private val inThreeDays get() = System.currentTimeMillis() / 1000 + 3 * 86400

    /** A device registered before (what doRegister stores), known to the server as srv-1. */
    private fun registered(state: String = "active") {
        devices("srv-1 $client SMO-DEMO-TOKEN-0001 $state 2024-01-01T00:00:00Z Pixel")
        SmallOfficeUtilsConstants.saveBackendTokenToSharedPreferences(app, "SMO-DEMO-TOKEN-0001")
        SmallOfficeUtilsConstants.saveClientInstallationIdInSharedPreferences(app, client)
        // Only serverInstallationId is set; later tests overwrite this reply to point the login at
        // another server id.
        SmallOfficeUtilsConstants.saveRegisterResponse("""{"serverInstallationId":"srv-1"}""", app)
        SmallOfficeUtilsConstants.setAlreadyRegistered(app)
        grantAll()
    }

    private fun runWorker(worker: Class<out ListenableWorker>, input: Data = Data.EMPTY): OneTimeWorkRequest {
        // A plain, not unique, request; its id is returned so info() can follow this run alone.
        val request = OneTimeWorkRequest.Builder(worker).setInputData(input).build()
        WorkManager.getInstance(app).enqueue(request)
        return request
    }

    private fun info(request: OneTimeWorkRequest) = WorkManager.getInstance(app).getWorkInfoById(request.id).get()

    @Test
    fun registrationFromTheLauncherSavesTheDeviceSchedulesWorkAndPullsSettingsAndTasks() {
        tokenFile("SMO-DEMO-TOKEN-0001")
        File(data, "settings/$client.json").writeText(
                """{"wifiConnect":true,"roamingConnect":true,"enableAntitheft":true,"bootScan":false,"registerScan":false,"managedByAdmin":true}""")
        tasks(task("t-daily", 3, inThreeDays))

        // Declining the EULA closes the launcher screen.
        val declined = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // On a fresh install setup() starts the EULA for a result before anything else.
        val eula = shadowOf(declined).nextStartedActivityForResult
        assertEquals(EulaActivity::class.java.name, eula.intent.component!!.className)
        shadowOf(declined).receiveResult(eula.intent, Activity.RESULT_CANCELED, null)
        assertTrue(declined.isFinishing)
        // The client id appears in no server row, so declining registered nothing.
        assertFalse(File(data, "devices.txt").readText().contains(client))

        // Accepting it asks for the permissions; once granted the device registers.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Built from the launcher intent, as a user tapping the icon would start it.
        val activity = Robolectric.buildActivity(RegisterActivity::class.java, launcher).setup().get()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Drops the EULA and anything else started so far, so nextActivity below returns only what
        // registration opened.
        shadowOf(app).clearNextStartedActivities()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(RegisterActivity.permissions.toList(), asked.requestedPermissions.toList())
        grantAll()
        // grantAll above makes permission checks agree with the results passed here; the callback
        // is called directly with every entry granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The registration call is posted with a delay, so the clock must move before the server
        // is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Not yet a device admin: the main screen asks for the rights.
        val main = nextActivity()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("REGISTRATION", false))

        // Columns 2 and 3 are token and state; column 0 is the server id the app must save.
        val row = File(data, "devices.txt").readLines().single { it.contains(client) }.split(" ")
        assertEquals(listOf("SMO-DEMO-TOKEN-0001", "active"), row.subList(2, 4))
        assertTrue(SmallOfficeUtilsConstants.isAlreadyRegistered(app))
        val saved = SmallOfficeUtilsConstants.getStoredAuthorizationResponse(app)
        assertEquals(row[0], saved.serverInstallationId)
        assertEquals("admin@example.com", saved.emailAddress)
        assertEquals(client, SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(app))
        // SILENT_LOGIN and PING_SERVER are the unique work names the registration schedules.
        assertEquals(WorkInfo.State.ENQUEUED, state("SILENT_LOGIN"))
        assertEquals(WorkInfo.State.ENQUEUED, state("PING_SERVER"))

        // Settings arrive asynchronously after registration; roamingConnect, true in the server
        // file, signals that they were stored.
        waitFor("settings") { SmallOfficeUtilsConstants.getSettingsClientFromSharedPreferences(app).roamingConnect }
        assertEquals(Settings(roamingConnect = true, bootScan = false, registerScan = false),
                SmallOfficeUtilsConstants.getSettingsClientFromSharedPreferences(app))
        // Each task's id is its unique work name, so the recurring task shows up under "t-daily".
        waitFor("tasks") { state("t-daily") == WorkInfo.State.ENQUEUED }
        assertEquals("t-daily", SmallOfficeUtilsConstants.getTasksActiveTasksFromSharedPreferences(app).single().id)
        // The registration reports the anti-theft status (off: no device admin yet); registerScan=false starts no scan.
        waitFor("anti-theft status") { File(data, "events.txt").let { it.exists() && it.readText().contains(client) } }
        // registerScan is false in the settings, so no antivirus service may have started.
        assertTrue(services().isEmpty())
    }

    @Test
    fun theEulaStaysOnTopWhileTheServerAnswersTheInternetCheck() {
        // The EULA screen runs the internet check against the live server on creation; nothing may
        // replace it.
        Robolectric.buildActivity(EulaActivity::class.java).setup()
        // The no-internet screen closes itself once the same check passes, and then stops listening for networks.
        val networks = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Callbacks already registered, to compare against once the no-internet screen is gone.
        val listening = networks.networkCallbacks.size
        val screen = Robolectric.buildActivity(NoInternetActivity::class.java).setup()
        waitFor("the check") { screen.get().isFinishing }
        // No screen was opened over the EULA while the server answered.
        assertNull(shadowOf(app).peekNextStartedActivity())
        screen.destroy()
        // An equal count shows the no-internet screen unregistered the callback it added.
        assertEquals(listening, networks.networkCallbacks.size)

        // With the server down the same check fails, so the EULA opens the no-internet screen.
        server.stop(0)
        Robolectric.buildActivity(EulaActivity::class.java).setup()
        assertEquals(NoInternetActivity::class.java.name, nextActivity().component!!.className)
    }

    @Test
    fun registeringADeviceAdminOpensTheDeviceAdminInfoScreen() {
        tokenFile("SMO-DEMO-TOKEN-0001")
        grantAll()
        SmallOfficeUtilsConstants.saveIsEulaAccepted(app)
        // Marks the app's admin receiver active, so after registration the admin info screen opens
        // instead of the main screen.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                .setActiveAdmin(ComponentName(app, CydeRelDeviceAdminReceiver::class.java))
        launch()
        assertEquals(AntitheftEnableDeviceAdminInfoActivity::class.java.name, nextActivity().component!!.className)
        assertTrue(SmallOfficeUtilsConstants.isAlreadyRegistered(app))
    }

    @Test
    fun eachFailedRegistrationOpensItsScreen() {
        grantAll()
        SmallOfficeUtilsConstants.saveIsEulaAccepted(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Fills the single slot of SMO-ONE-SLOT-TOKEN with another device so this one is refused.
        val other = "srv-9 other-device SMO-ONE-SLOT-TOKEN active 2024-01-01T00:00:00Z Phone"
        // token, devices on the server, the screen, the text it shows (server code and message)
        val cases = listOf(
                listOf("NO-SUCH-TOKEN", null, ErrorActivity::class.java, "error 1: BadLogin"),
                listOf("SMO-REVOKED-TOKEN", null, ErrorActivity::class.java, "error 2: TokenExpired"),
                listOf("SMO-EXPIRED-TOKEN", null, ExpiredSubscriptionActivity::class.java, null),
                listOf("SMO-ONE-SLOT-TOKEN", other, MaximumSlotsReachedActivity::class.java, null),
                listOf("SMO-DEMO-TOKEN-0001", "srv-1 $client SMO-DEMO-TOKEN-0001 expired x Pixel", ErrorActivity::class.java, "error 5: "),
                listOf("SMO-DEMO-TOKEN-0001", "srv-1 $client SMO-DEMO-TOKEN-0001 disabled x Pixel", ErrorActivity::class.java, "error 6: "),
                listOf("SMO-DISABLED-TOKEN", null, ErrorActivity::class.java, "error 7: TokenExpired"),
                listOf(null, null, RegistrationNoTokenErrorActivity::class.java, null),
                listOf("SMO-DEMO-TOKEN-0001", "unreadable", ErrorActivity::class.java, "error 500: "),
                listOf("SMO-DEMO-TOKEN-0001", "offline", NoInternetActivity::class.java, null))
        // Each case is a List<Any?>, destructured into its first four elements, hence the casts
        // below.
        for ((token, device, screen, text) in cases) {
            tokenFile(token as String?)
            when (device) {
                "offline" -> shadowOf(cm).setActiveNetworkInfo(null)
                "unreadable" -> File(data, "devices.txt").let { it.delete(); it.mkdir() } // the server fails (500)
                else -> devices(*listOfNotNull(device as String?).toTypedArray())
            }
            val activity = launch()
            val opened = nextActivity()
            // The message names token and device so a failure shows which case broke.
            assertEquals("$token $device", (screen as Class<*>).name, opened.component!!.className)
            if (text != null) assertTrue(opened.getStringExtra("ERROR_MESSAGE")!!, opened.getStringExtra("ERROR_MESSAGE")!!.contains(text as String))
            // Refused registrations close the launcher screen; none is saved.
            assertEquals(token != null, activity.isFinishing)
            assertFalse(SmallOfficeUtilsConstants.isAlreadyRegistered(app))
        }
    }

    @Test
    fun silentLoginRepliesFiveAndSixBlockTheDeviceAndASuccessfulLoginFreesIt() {
        registered("expired")
        // The server marks the device expired, so login opens the expired-subscription screen.
        runWorker(SilentLoginWorker::class.java)
        assertEquals(ExpiredSubscriptionActivity::class.java.name, nextActivity().component!!.className)
        assertTrue(SmallOfficeUtilsConstants.isExpired(app))

        devices("srv-1 $client SMO-DEMO-TOKEN-0001 disabled 2024-01-01T00:00:00Z Pixel")
        val disabled = runWorker(SilentLoginWorker::class.java)
        val screen = nextActivity()
        assertEquals(DisabledDeviceActivity::class.java.name, screen.component!!.className)
        // The screen is started from a worker, a non-Activity context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(screen.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(SmallOfficeUtilsConstants.isDeviceDisabled(app))
        // ENQUEUED again after one run attempt means the worker returned a retry rather than
        // success or failure.
        waitFor("retry") { info(disabled).runAttemptCount == 1 && info(disabled).state == WorkInfo.State.ENQUEUED }

        // The launcher of a blocked device logs in again instead of opening the main screen.
        devices("srv-1 $client SMO-DEMO-TOKEN-0001 active 2024-01-01T00:00:00Z Pixel")
        SmallOfficeUtilsConstants.saveIsEulaAccepted(app)
        // The device row is active again and the EULA accepted, so the launcher's login succeeds
        // and clears both blocks.
        Robolectric.buildActivity(RegisterActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        // The login finishes after the main screen opens, so this polls for the stored timestamp.
        waitFor("login saved") { !SmallOfficeUtilsConstants.getLastSuccessfullyLoginDateTime(app).isNullOrEmpty() }
        assertFalse(SmallOfficeUtilsConstants.isExpired(app) || SmallOfficeUtilsConstants.isDeviceDisabled(app))
    }

    @Test
    fun otherLoginFailuresCountAndRescheduleAndAfterLongOutagesShowTheMessage() {
        registered()
        // An id the server has no row for, so the login fails without an expired or disabled
        // reply.
        SmallOfficeUtilsConstants.saveRegisterResponse("""{"serverInstallationId":"srv-unknown"}""", app)
        val first = runWorker(SilentLoginWorker::class.java)
        waitFor("first failure") { SmallOfficeUtilsConstants.getUnableToConnectCount(app) == 1 }
        // The failure put the unique SILENT_LOGIN work back in the queue.
        assertEquals(WorkInfo.State.ENQUEUED, state("SILENT_LOGIN"))
        assertFalse(SmallOfficeUtilsConstants.getShouldShowMessageUnableToConnectInMainScreen(app))
        // An ordinary failure opens no screen, unlike replies five and six.
        assertNull(shadowOf(app).peekNextStartedActivity())
        waitFor("retry") { info(first).state == WorkInfo.State.ENQUEUED && info(first).runAttemptCount == 1 }

        // 48 failures over more than 72 hours since the last login: the main screen shows the message.
        SmallOfficeUtilsConstants.setUnableToConnectCount(app, 48)
        SmallOfficeUtilsConstants.setLastSuccessfullyLoginDateTime(app, DateTime.now().minusDays(4).toString())
        runWorker(SilentLoginWorker::class.java)
        waitFor("49 failures") { SmallOfficeUtilsConstants.getUnableToConnectCount(app) == 49 }
        assertTrue(SmallOfficeUtilsConstants.getShouldShowMessageUnableToConnectInMainScreen(app))

        // A good login resets both.
        SmallOfficeUtilsConstants.saveRegisterResponse("""{"serverInstallationId":"srv-1"}""", app)
        // Points the login back at srv-1 so it succeeds.
        runWorker(SilentLoginWorker::class.java)
        waitFor("reset") { SmallOfficeUtilsConstants.getUnableToConnectCount(app) == 0
                && !SmallOfficeUtilsConstants.getShouldShowMessageUnableToConnectInMainScreen(app) }

        // An error reply that is empty or not JSON, as a proxy sends, counts as a failure too.
        for (body in listOf("", "Bad Gateway")) {
            // Passes the current count in, so each error reply adds one.
            RetrofitUtils.doOnLoginResponse(Response.error(502, ResponseBody.create(null, body)), app,
                    SmallOfficeUtilsConstants.getUnableToConnectCount(app), 0)
        }
        // The good login reset the count to 0, and each of the two unparsable bodies added one.
        assertEquals(2, SmallOfficeUtilsConstants.getUnableToConnectCount(app))
    }

    @Test
    fun loginDataCarriesTheDeviceImeiAndTakesARegistrationReplyWithoutOptionalKeys() {
        registered()
        // A reply carrying no serverInstallationId key.
        SmallOfficeUtilsConstants.saveRegisterResponse("""{"responseCode":0}""", app)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId("356938035643809")
        val login = RetrofitUtils.getLoginData(app)!!
        assertEquals("356938035643809", login.deviceInfo.deviceIMEI)
        // The missing key comes back as an empty string, not null.
        assertEquals("", login.serverInstallationId)
    }

    @Test
    fun pingWorkerReachesTheServerAndRetriesWhenRefused() {
        registered()
        val ok = runWorker(ServerPingWorker::class.java)
        waitFor("ping") { info(ok).state == WorkInfo.State.SUCCEEDED }
        // pings.txt records, tab-separated, the client id and the JSON body it sent.
        assertTrue(File(data, "pings.txt").readText().contains("\t$client\t{\"installGUID\":\"$client\"}"))

        // An empty device list makes the server refuse the ping, so the worker must retry.
        devices()
        val refused = runWorker(ServerPingWorker::class.java)
        waitFor("retry") { info(refused).state == WorkInfo.State.ENQUEUED && info(refused).runAttemptCount == 1 }
    }

    @Test
    fun taskSyncSchedulesRecurrentTasksRunsDueAndOneTimeScansAndCancelsDroppedOnes() {
        registered()
        // An hour ago in epoch seconds, so start times from this value are already due.
        val past = System.currentTimeMillis() / 1000 - 3600
        tasks(listOf(task("a", 3, inThreeDays), task("b", 4, inThreeDays), task("c", 5, inThreeDays),
                task("due", 2, past), task("now", 0, past)).joinToString(","))
        RetrofitUtils.getActiveTasks(app)
        waitFor("scheduled") { listOf("a", "b", "c", "due").all { state(it) != null } }
        // The due task may already be running, so RUNNING counts as well as ENQUEUED.
        for (id in listOf("a", "b", "c", "due")) assertTrue(id, state(id) == WorkInfo.State.ENQUEUED || state(id) == WorkInfo.State.RUNNING)
        assertEquals(4, SmallOfficeUtilsConstants.getTasksActiveTasksFromSharedPreferences(app).size)
        // The task with recurrence 0 is not kept as work and is not among the four stored tasks.
        assertNull(state("now"))
        // The one-time scan starts at once; the due recurrent one runs through ScheduledScanWorker.
        val started = mutableListOf<Intent>()
        // services() drains what it returns, so starts seen on earlier polls are collected until
        // there are two.
        waitFor("both scans") { started += services(); started.size == 2 }
        assertTrue(started.all { it.component!!.className == CyderelAntivirusService::class.java.name })
        // Reads the id out of the task JSON each service intent carries.
        assertEquals(setOf("now", "due"), started.map { Regex("\"id\":\"(\\w+)\"").find(it.getStringExtra("task")!!)!!.groupValues[1] }.toSet())

        // The server dropped some tasks and sent a new one: the dropped are cancelled, the new one scheduled.
        tasks(task("b", 4, inThreeDays) + "," + task("d", 3, inThreeDays))
        RetrofitUtils.getActiveTasks(app)
        waitFor("cancelled") { listOf("a", "c", "due").all { state(it) == WorkInfo.State.CANCELLED } }
        waitFor("d scheduled") { state("d") == WorkInfo.State.ENQUEUED }
        assertEquals(WorkInfo.State.ENQUEUED, state("b"))
        // Stored tasks follow the order of the latest server list.
        assertEquals(listOf("b", "d"), SmallOfficeUtilsConstants.getTasksActiveTasksFromSharedPreferences(app).map { it.id })

        // No task list in the reply: everything goes.
        RetrofitUtils.executeTasks(Gson().fromJson("{}", ActiveTasks::class.java), app)
        waitFor("cleared") { state("b") == WorkInfo.State.CANCELLED && state("d") == WorkInfo.State.CANCELLED }
        assertTrue(SmallOfficeUtilsConstants.getTasksActiveTasksFromSharedPreferences(app).isEmpty())
    }

    @Test
    fun scheduledScanWorkerStartsNoScanOnABlockedDevice() {
        registered()
        SmallOfficeUtilsConstants.setIsExpired(app, true)
        // A task with start time 0, due at once, handed to the worker as its input.
        val input = Data.Builder().putString("task", task("t", 3, 0)).build()
        val run = runWorker(ScheduledScanWorker::class.java, input)
        // The worker still succeeds; because the device is marked expired, no antivirus service is
        // started.
        waitFor("worker") { info(run).state == WorkInfo.State.SUCCEEDED }
        assertTrue(services().isEmpty())
    }
}
