/*
 * Tests the antivirus service's scan jobs end to end under Robolectric: the native engine scans
 * real files and package archives, and results go to the database, notifications, a local
 * broadcast and the local HTTP server's events.txt. setUp registers the device on the server and
 * in shared preferences, clears static service and scanner state, and collects every
 * BROADCAST_LOCAL bundle into messages, whose bundles holding "scanned" are the scan results. Each
 * test either starts the service through runService, or sends a system broadcast and idles the
 * main looper so a receiver starts the service, which the test then takes from nextStartedService
 * and runs. Waits poll with waitFor, since scans and uploads finish on other threads.
 */
package com.cyderel.smalloffice.antivirus.functionality

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.Message
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brarilia.mavapi.MavapiScanner
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.TestSupport
import com.cyderel.smalloffice.antivirus.functionality.scanner.BGResultInfo
import com.cyderel.smalloffice.database.BGSMOSQLiteOpenHelper
import com.cyderel.smalloffice.gui.MainActivity
import com.cyderel.smalloffice.retrofit.RetrofitUtils
import com.sun.net.httpserver.HttpServer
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
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The antivirus jobs: full, storage and on-access scans, a removed package, and boot. */
@RunWith(RobolectricTestRunner::class)
class CyderelAntivirusServiceTest {

    // Escaped so that this source does not itself carry the test string.
    private val eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var data: File
    private val messages = mutableListOf<Bundle>()
    /**
     * Progress messages carry "percentage" instead, so only final results hold "scanned".
     */
    private val results get() = messages.filter { it.containsKey("scanned") }

    @Before
    fun setUp() {
        TestSupport.startServer().let { server = it.first; data = it.second }
        TestSupport.installEngine(app)
        File(data, "devices.txt").appendText("srv-1 client-1 SMO-DEMO-TOKEN-0001 active 2024-01-01T00:00:00Z Robolectric\n")
        // These preference values match the device row added to the server just above.
        prefs().edit().putBoolean("ALREADY_REGISTERED", true).putString("BACKEND_AUTH_TOKEN", "SMO-DEMO-TOKEN-0001")
            .putString("CLIENT_INSTALLATION_ID", "client-1").commit()
        // Static state outlives a test's application: each test starts with no scanner and no scan.
        CyderelAntivirusService.scanner = null
        CyderelAntivirusService.scanning = false
        MavapiScanner.activeScanners.set(0)
        // Each local broadcast carries a Message whose obj is the Bundle recorded here.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                messages.add(intent.getParcelableExtra<Message>("msg")!!.obj as Bundle)
            }
        }, IntentFilter("BROADCAST_LOCAL"))
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun fullScanStoresTheEicarFileNotifiesBroadcastsAndUploads() {
        val storage = Environment.getExternalStorageDirectory()
        val infected = File(storage, "Download/eicar.com").apply { parentFile!!.mkdirs(); writeText(eicar) }
        File(storage, "notes.txt").writeText("nothing to see")
        installApp("com.example.clean", "clean app")

        runService(Intent(app, CyderelAntivirusService::class.java))

        assertEquals(1, results.single().getInt("infected"))
        // At least 3 covers the two files written above and the installed app's archive.
        assertTrue(results.single().getInt("scanned") >= 3)
        // The progress sequence is expected to include a 95 percent step.
        assertTrue(messages.any { it.getInt("percentage") == 95 })
        assertEquals(listOf(infected.absolutePath to "Eicar-Test-Signature"), malwareRows())
        // The malware_found text formatted with a count of 1.
        assertEquals(String.format(app.getString(R.string.malware_found), 1), notificationText())
        assertTrue(events().contains("Eicar-Test-Signature"))
    }

    @Test
    fun aTaskScanReportsItsFileCountInTheSuccessEvent() {
        File(Environment.getExternalStorageDirectory(), "notes.txt").writeText("nothing to see")
        // The task's id must come back in the success event, whose status must be 2.
        val task = """{"id":"t-1","command":"fullscan","recurrence":0,"startTimeUnix":1700000000,"scheduled":true}"""

        runService(Intent(app, CyderelAntivirusService::class.java).putExtra("task", task))

        val scanned = results.single().getInt("scanned")
        assertTrue(scanned > 0)
        val isSuccess = { line: String -> line.contains("\"taskId\":\"t-1\"") && line.contains("\"status\":2") }
        waitFor("success event") { events().lines().any(isSuccess) }
        val success = events().lines().single(isSuccess)
        // The trailing comma keeps a count of 12 from matching a line that reports 123.
        assertTrue(success, success.contains("\"filesScanned\":$scanned,"))

        // A later scan that no task started reports no task.
        File(data, "events.txt").delete()
        runService(Intent(app, CyderelAntivirusService::class.java))
        Thread.sleep(500)
        assertFalse(events(), events().contains("\"taskId\""))
    }

    @Test
    fun storageScanStartsFromMediaMountedAndScansTheRemovableVolume() {
        // The device keeps the app's external files on a removable volume.
        val volume = File(app.cacheDir, "storage/1a2b-3c4d").apply { mkdirs() }
        ShadowEnvironment.setExternalStoragePublicDirectory(volume.toPath())
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDirs(null).single(), true)
        val infected = File(volume, "eicar.txt").apply { writeText(eicar) }

        // The mount broadcast carries the volume as a file URI.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        // The receiver's intent asks for a storage scan through the scanStorage extra.
        assertTrue(started.hasExtra("scanStorage"))
        runService(started)

        assertEquals(1, results.single().getInt("infected"))
        assertEquals(listOf(infected.absolutePath to "Eicar-Test-Signature"), malwareRows())
    }

    @Test
    fun onAccessScanOfAnAddedPackageStoresThePackage() {
        // The package's archive holds the EICAR string, so the package scan detects it.
        installApp("com.example.bad", eicar)

        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals("com.example.bad", started.getStringExtra("pkgName"))
        runService(started)

        assertEquals(listOf("com.example.bad" to "Eicar-Test-Signature"), malwareRows())
        assertTrue(notificationText()!!.endsWith("Eicar-Test-Signature"))

        // A package that is not installed starts no scan, and none is left marked as running.
        val gone = Intent(app, CyderelAntivirusService::class.java).putExtra("scanPackage", 0).putExtra("pkgName", "com.example.gone")
        Robolectric.buildService(CyderelAntivirusService::class.java, gone).create().startCommand(0, 1)
        assertFalse(CyderelAntivirusService.isScanning())
    }

    @Test
    fun removedPackageLosesItsRowReopensTheMainScreenAndUploadsTheStatus() {
        // The row is inserted directly, with no scan, so removal is tested alone.
        BGSmallOfficeApp.getDBManager().insertMalwaresInMalwareList(arrayListOf(BGResultInfo("com.example.bad", 1, "Eicar-Test-Signature")))

        // An update removes the package only to replace it: its record stays.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.bad")).putExtra(Intent.EXTRA_REPLACING, true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("com.example.bad" to "Eicar-Test-Signature"), malwareRows())
        assertNull(shadowOf(app).nextStartedActivity)

        // A package without a row opens nothing but still reports the device status.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        // The bad package's row remains, so the uploaded status is 1.
        waitFor("infected status") { events().contains("{\"eventDetails\":{\"status\":1}}") }

        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.bad")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Pair<String, String>>(), malwareRows())
        // Removing the listed package drops its row, reopens MainActivity and, with no rows left,
        // uploads status 0.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        waitFor("clean status") { events().contains("{\"eventDetails\":{\"status\":0}}") }
    }

    @Test
    fun bootStartsTheFirstScanAndReportsARenamedDevice() {
        prefs().edit().putString("DEVICE_NAME_BY_USER", "Old name").commit()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(CyderelAntivirusService::class.java.name, started.component!!.className)
        // No extras means a plain full scan.
        assertTrue(started.extras == null || started.extras!!.isEmpty)
        val name = RetrofitUtils.getDeviceNameByUser(app)
        waitFor("name change event") { events().contains("\"deviceName\":\"$name\"") }
        // The reported name also replaces the stored one, so the second boot finds nothing new to
        // report.
        assertEquals(name, prefs().getString("DEVICE_NAME_BY_USER", null))

        // A second boot starts no scan, and an unchanged name is not reported again.
        val before = events()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        // The sleep leaves time for any unwanted upload to show in events.txt before comparing.
        Thread.sleep(300)
        assertEquals(before, events())
    }

    private fun prefs() = app.getSharedPreferences("com.cyderel.smalloffice.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)

    /** Installs a package whose APK holds the given text, as the package installer would. */
    private fun installApp(packageName: String, apkText: String) {
        // The archive file holds apkText so that scanning sourceDir reads that content.
        val apk = File(app.cacheDir, "$packageName.apk").apply { writeText(apkText) }
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; sourceDir = apk.absolutePath }
        }
        shadowOf(app.packageManager).installPackage(info)
        // Registering the archive info lets code that parses the archive path get the same
        // PackageInfo back.
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath, info)
    }

    /** Starts the service as Android would and waits for its scan to end with the device status upload. */
    private fun runService(intent: Intent) {
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        Robolectric.buildService(CyderelAntivirusService::class.java, intent).create().startCommand(0, 1)
        waitFor("scan result") { results.isNotEmpty() }
        // Each scan ends with a device status upload, so waiting for it keeps the next test from
        // racing a late upload.
        waitFor("device status") { events().contains("{\"eventDetails\":{\"status\":") }
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Scans can take a while, so this allows 30 seconds, then idles once more for main-thread
        // work posted as the scan ended.
        TestSupport.waitFor(what, 30_000, done)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun malwareRows(): List<Pair<String, String>> =
        BGSMOSQLiteOpenHelper(app).readableDatabase.query("antivirus_malware", arrayOf("filename", "malware"), null, null, null, null, null).use {
            generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList()
        }

    private fun notificationText(): String? {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the most recent notification's text is checked, or null if none was posted.
        return shadowOf(manager).allNotifications.lastOrNull()?.extras?.getCharSequence("android.text")?.toString()
    }

    /**
     * Returns an empty string before the server has written any event, so contains checks then
     * simply fail.
     */
    private fun events() = File(data, "events.txt").takeIf { it.exists() }?.readText() ?: ""
}
