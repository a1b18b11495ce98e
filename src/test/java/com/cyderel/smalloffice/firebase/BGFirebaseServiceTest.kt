/*
 * Drives BGFirebaseService.onMessageReceived with hand-built FCM data bundles and checks the
 * effects on the Robolectric device: device policy, keyguard, media player, location service,
 * storage, WorkManager and settings. It also checks the lines that the local HTTP server from
 * TestSupport appends under its data directory. setUp registers one device on that server and
 * saves the matching client id and token; tearDown stops the server and clears the WorkManager
 * delegate. Command outcomes arrive asynchronously, so tests poll commands.txt for status lines
 * through waitFor.
 */
package com.cyderel.smalloffice.firebase

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.TestSupport
import com.cyderel.smalloffice.TestSupport.waitFor
import com.cyderel.smalloffice.antitheft.functionality.CydeRelDeviceAdminReceiver
import com.cyderel.smalloffice.antitheft.functionality.TasksData
import com.cyderel.smalloffice.antitheft.functionality.gpstrackerandlocation.GPSLocationTrackerService
import com.cyderel.smalloffice.settings.SettingsDAO
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** Push commands delivered to BGFirebaseService as FCM does, run to the device and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BGFirebaseServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    /**
     * Set in setUp: each test gets its own server and its own data directory, where the server
     * appends the lines the tests read back.
     */
    private lateinit var server: HttpServer
    private lateinit var data: File

    @Before
    fun setUp() {
        TestSupport.startServer().let { server = it.first; data = it.second }
        // Registers one device whose client id and token equal the ones saved below, so requests
        // from the app match it.
        File(data, "devices.txt").appendText("srv-1 client-1 SMO-DEMO-TOKEN-0001 active 2024-01-01T00:00:00Z Pixel\n")
        SmallOfficeUtilsConstants.saveClientInstallationIdInSharedPreferences(app, "client-1")
        SmallOfficeUtilsConstants.saveBackendTokenToSharedPreferences(app, "SMO-DEMO-TOKEN-0001")
    }

    @After
    fun tearDown() {
        server.stop(0)
        // Clears the delegate set in loginTaskAndSettingsSyncReachTheBackend, so no later test
        // gets a WorkManager bound to that test's app.
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Marks the app's admin receiver active in the shadow DevicePolicyManager; without it, the
     * lock command ends in EXECUTING_FAIL.
     */
    private fun makeAdmin() = shadowOf(dpm).setActiveAdmin(ComponentName(app, CydeRelDeviceAdminReceiver::class.java))

    /** An FCM data message: the sender and the "command" entry holding the command JSON. */
    private fun push(command: String, id: String, param: String? = "") {
        val bundle = Bundle()
        bundle.putString("from", "1234567890")
        // A null param becomes a JSON null and any other value a quoted string, so the default
        // sends an empty string.
        val paramJson = if (param == null) "null" else "\"$param\""
        bundle.putString("command", """{"id":"$id","command":"$command","commandParam":$paramJson,"commandType":"keep-last"}""")
        // The service is created first so its onCreate has run; then the message goes straight to
        // onMessageReceived.
        Robolectric.buildService(BGFirebaseService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    /**
     * True once the server's file exists and one of its lines contains every part.
     */
    private fun arrived(file: String, vararg parts: String) =
        File(data, file).let { f -> f.exists() && f.readLines().any { line -> parts.all { line.contains(it) } } }

    /** The status line the server keeps for ConfirmCommandReceived (commands.txt). */
    private fun waitForStatus(id: String, status: String) =
        waitFor("$id $status") { arrived("commands.txt", "\tclient-1\t$id\t$status") }

    @Test
    fun lockNeedsDeviceAdminAndSetsTheGivenPassword() {
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        // Without device admin the lock is refused: the status is EXECUTING_FAIL and the keyguard
        // stays unlocked.
        push("mobile-lock", "lock-1", "4321")
        waitForStatus("lock-1", "EXECUTING_FAIL")
        assertFalse(keyguard.isDeviceLocked)

        makeAdmin()
        push("mobile-lock", "lock-2", "4321")
        waitForStatus("lock-2", "EXECUTED")
        assertTrue(keyguard.isDeviceLocked)
        assertEquals("4321", shadowOf(dpm).lastSetPassword)
        // The numeric command-status event goes to the events path too.
        waitFor("command event") { arrived("events.txt", "\"commandId\":\"lock-2\"") }

        // A lock without a password keeps the one set.
        push("mobile-lock", "lock-3", null)
        // A null commandParam still locks, and lastSetPassword stays 4321 from lock-2.
        waitForStatus("lock-3", "EXECUTED")
        assertEquals("4321", shadowOf(dpm).lastSetPassword)
    }

    @Test
    fun aShownNotificationWithoutABodyIsLeftAlone() {
        val bundle = Bundle()
        bundle.putString("from", "1234567890")
        // gcm.n.e marks the bundle as a notification message, with a title but no body or command.
        // The test has no assertion and passes when onMessageReceived returns without throwing.
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.n.title", "Security")
        Robolectric.buildService(BGFirebaseService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun screamStartsTheLoopingAlarmAndStopsIt() {
        // Lets ShadowMediaPlayer accept any data source, so preparing the alarm sound succeeds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Cleared so that the player read below is the one this command creates.
        BGSmallOfficeApp.mediaPlayer = null
        makeAdmin()
        push("mobile-scream", "scream-on", "1")
        // Read right after push: the player must already be playing and looping when
        // onMessageReceived returns.
        val player = BGSmallOfficeApp.mediaPlayer
        assertTrue(player.isPlaying)
        assertTrue(player.isLooping)

        push("mobile-scream", "scream-off", "0")
        // Param 0 stops the same instance, which ends in the STOPPED state.
        assertFalse(player.isPlaying)
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).state)
        waitForStatus("scream-off", "EXECUTED")
    }

    @Test
    fun locateStoresAndUploadsTheFixOrKeepsItWhenTheUploadFails() {
        // Fine location permission and an enabled GPS provider let the tracker service take a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        makeAdmin()
        // Takes the service intent the locate command started and runs the service through create
        // and startCommand. It then reports a GPS location with the given latitude and longitude
        // 13.25.
        fun fix(latitude: Double): GPSLocationTrackerService {
            val intent = shadowOf(app).nextStartedService
            assertEquals(GPSLocationTrackerService::class.java.name, intent.component!!.className)
            val service = Robolectric.buildService(GPSLocationTrackerService::class.java, intent).create().startCommand(0, 1).get()
            val location = Location(LocationManager.GPS_PROVIDER)
            location.latitude = latitude
            location.longitude = 13.25
            shadowOf(locationManager).simulateLocation(location)
            return service
        }
        // Counts the stored GPS rows; use closes the cursor.
        fun storedFixes() = BGSmallOfficeApp.getDBManager().getGPSEntries().use { it.count }

        push("mobile-locate", "locate-1")
        // RECEIVED is reported before any fix, EXECUTED only after the upload.
        waitForStatus("locate-1", "RECEIVED")
        val service = fix(52.5)
        waitFor("location upload") { arrived("locations.txt", "\tclient-1\t", "\"Latitude\":52.5", "\"Longitude\":13.25") }
        waitForStatus("locate-1", "EXECUTED")
        waitFor("service stop") { shadowOf(service).isStoppedBySelf }
        // A successful upload leaves no fix stored.
        assertEquals(0, storedFixes())

        push("mobile-locate", "locate-2")
        waitForStatus("locate-2", "RECEIVED")
        // With the server stopped the upload fails, and the fix is expected to stay in the
        // database.
        server.stop(0)
        val failed = fix(48.1)
        waitFor("service stop after failure") { shadowOf(failed).isStoppedBySelf }
        assertEquals(1, storedFixes())
    }

    @Test
    fun wipeEmptiesTheStorageRootsAndWipesTheDevice() {
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg")
        photo.parentFile!!.mkdirs()
        // A file one folder deep on external storage; both it and its folder must be gone.
        photo.writeText("picture")
        makeAdmin()
        push("mobile-wipe", "wipe-1")
        // Checked right after push, so the deletion happens within onMessageReceived.
        assertFalse(photo.exists())
        assertFalse(photo.parentFile!!.exists())
        assertEquals(1L, (shadowOf(dpm) as ShadowDevicePolicyManager).wipeCalledTimes)
        waitForStatus("wipe-1", "EXECUTED")
    }

    @Test
    fun loginTaskAndSettingsSyncReachTheBackend() {
        // A WorkManager of this test's app (the singleton outlives the app between tests).
        val config = Configuration.Builder().setExecutor { it.run() }.build()
        // The executor runs each task inline, so work a command enqueues runs on the calling
        // thread.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // The saved server installation id is the one in the first column of devices.txt.
        SmallOfficeUtilsConstants.saveRegisterResponse("""{"serverInstallationId":"srv-1"}""", app)
        push("login", "login-1")
        // Login counts as done once a last-successful-login time is stored.
        waitFor("login") { !SmallOfficeUtilsConstants.getLastSuccessfullyLoginDateTime(app).isNullOrEmpty() }

        // The server holds no task for this device, so the stored one is dropped.
        val old = TasksData()
        old.id = "task-old"
        old.command = "quickscan"
        SmallOfficeUtilsConstants.saveActiveTasksInSharedPreferences(app, listOf(old))
        push("sync-tasks", "tasks-1")
        waitFor("tasks sync") { SmallOfficeUtilsConstants.getTasksActiveTasksFromSharedPreferences(app).isEmpty() }

        // The settings the server holds for client-1. roamingConnect true is what the wait below
        // looks for, and managedByAdmin false must reach the stored settings too.
        File(data, "settings/client-1.json").writeText(
            """{"wifiConnect":false,"roamingConnect":true,"enableAntitheft":true,"bootScan":false,"registerScan":false,"managedByAdmin":false}""")
        push("sync-settings", "settings-1")
        waitFor("settings sync") { SettingsDAO(app).getAllSettings().roamingConnect }
        assertFalse(SettingsDAO(app).getAllSettings().managedByAdmin)
        // Not a device admin: the user is asked to grant the rights by a notification.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
