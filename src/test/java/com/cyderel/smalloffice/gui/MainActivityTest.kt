/*
 * UI tests for MainActivity and the screens it reaches, built with Robolectric activity
 * controllers. They cover a real scan through CyderelAntivirusService of a file on external
 * storage, and stopping a scan before its scanner exists. They also cover the malware list and the
 * AntivirusPopup uninstall and cancel flow, scrolling to the anti-theft part, the connection
 * message, menu navigation, the settings roaming switch reaching the local server, and two smaller
 * screens. Started services are not run on their own: tests take the intent from
 * nextStartedService and build the service themselves. Slow results are polled through waitFor.
 */
package com.cyderel.smalloffice.gui

import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationCompat
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.TestSupport
import com.cyderel.smalloffice.antitheft.ui.AntitheftDisabledFragment
import com.cyderel.smalloffice.antitheft.ui.SMOBG_AntitheftFragment
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusNotifications
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusService
import com.cyderel.smalloffice.antivirus.ui.AntivirusPopup
import com.cyderel.smalloffice.database.dbAvEntries.AVMalwareEntry
import com.cyderel.smalloffice.settings.Settings
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only some tests start a server; tearDown stops it when one was set.
     */
    private var server: com.sun.net.httpserver.HttpServer? = null

    /** The service's state is static: start each test as a fresh process would. */
    @Before
    fun freshService() {
        // A null scanner is the state in which the stop test clicks before any engine scanner
        // exists.
        CyderelAntivirusService.scanner = null
        CyderelAntivirusService.scanning = false
        CyderelAntivirusService.stopRequested = false
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    /**
     * Polls get until it returns a non-null value, with a timeout of 60_000, and returns that
     * value; the !! relies on TestSupport.waitFor returning only after its check succeeded.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        var value: T? = null
        TestSupport.waitFor(what, 60_000) { value = get(); value != null }
        return value!!
    }

    /**
     * The same preference file name the app uses, so keys written here are seen by the app's own
     * code.
     */
    private fun prefs() = app.getSharedPreferences("com.cyderel.smalloffice.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)

    /**
     * Each child of main_malware_list is cast to TextView, one per listed entry; any other child
     * type would throw ClassCastException.
     */
    private fun malwareRows(activity: Activity): List<TextView> {
        val list = activity.findViewById<LinearLayout>(R.id.main_malware_list)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    @Test
    fun scanStartedFromTheMainScreenShowsItsResultAndListsTheMalware() {
        server = TestSupport.startServer().first
        // The server and the scan engine must be in place before the scan starts; the server's
        // data directory is not used here.
        TestSupport.installEngine(app)
        val eicar = File(Environment.getExternalStorageDirectory(), "Download/eicar.com")
        eicar.parentFile!!.mkdirs()
        // Written in two parts so this source does not itself carry the test string.
        eicar.writeText("X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!\$H+H*")

        // setup() runs create, start and resume, so the screen shows its state before any scan.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.main_scan_button)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_last_scan).visibility)
        button.performClick()
        // The button switches to stop at once, before the service has run.
        assertEquals(app.getString(R.string.main_scan_stop), button.text)
        val started = shadowOf(app).nextStartedService
        assertEquals(CyderelAntivirusService::class.java.name, started.component!!.className)
        // Runs the service from the intent the click produced, since Robolectric does not start it
        // by itself.
        Robolectric.buildService(CyderelAntivirusService::class.java, started).create().startCommand(0, 1)

        val status = activity.findViewById<TextView>(R.id.main_scan_status)
        // takeIf gives null until the status text starts with Scan status, so polling continues
        // until the scan has reported.
        waitFor("the scan result") { status.text.toString().takeIf { it.startsWith("Scan status") } }
        // The status text is passed as the failure message, so a mismatch shows the whole line.
        assertTrue(status.text.toString(), status.text.endsWith("; 1 files infected"))
        assertEquals(app.getString(R.string.main_scan_start), button.text)
        val lastScan = activity.findViewById<TextView>(R.id.main_last_scan)
        assertEquals(View.VISIBLE, lastScan.visibility)
        assertTrue(lastScan.text.toString(), lastScan.text.contains(app.getString(R.string.label_just_now)))
        val rows = malwareRows(activity)
        assertEquals(1, rows.size)
        // A file row reads as its absolute path, a colon and the threat name.
        assertEquals("${eicar.absolutePath}: Eicar-Test-Signature", rows[0].text.toString())

        // A file entry opens no popup: the popup uninstalls apps.
        rows[0].performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theButtonStopsAScanBeforeItsEngineScannerExists() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.main_scan_button)
        button.performClick()
        // The service is up and scanning, but its scan thread has not made the engine scanner yet.
        Robolectric.buildService(CyderelAntivirusService::class.java, shadowOf(app).nextStartedService).create()
        CyderelAntivirusService.scanning = true
        // The second click must stop the scan even though scanner is still null: scanning is
        // cleared, stopRequested set, and the status and button reset.
        button.performClick()
        assertFalse(CyderelAntivirusService.isScanning())
        assertTrue(CyderelAntivirusService.isStopRequested())
        assertEquals(app.getString(R.string.main_av_on_scan_cancelled_by_user),
            activity.findViewById<TextView>(R.id.main_scan_status).text.toString())
        assertEquals(app.getString(R.string.main_scan_start), activity.findViewById<Button>(R.id.main_scan_button).text)
        // Null shows that the stop click started no service.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun aListedAppOpensThePopupWhichUninstallsOrCancels() {
        val pm = shadowOf(app.packageManager)
        // nonLocalizedLabel gives the label that the list and the popup show in place of the
        // package name.
        fun install(pkg: String, label: String) = pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        install("com.bad.app", "Bad App")
        install("com.bad.admin", "Bad Admin")
        // com.bad.admin declares a device-admin receiver: the popup leaves it alone.
        pm.addResolveInfoForIntent(Intent("android.app.action.DEVICE_ADMIN_ENABLED"), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.bad.admin"; name = "Receiver"
                applicationInfo = ApplicationInfo().apply { packageName = "com.bad.admin" }
            }
        })
        // isInstalled true makes this an app row, which the list shows by label and which opens
        // the popup.
        BGSmallOfficeApp.getDBManager().insertMalwareEntry(AVMalwareEntry("com.bad.app", "Trojan.X", 1, true))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = malwareRows(main)
        assertEquals(listOf("Bad App: Trojan.X"), rows.map { it.text.toString() })
        rows[0].performClick()
        // The popup's start intent is replayed into a new controller, so the popup gets the same
        // extras the main screen sent.
        val popupIntent = shadowOf(main).nextStartedActivity
        val popup = Robolectric.buildActivity(AntivirusPopup::class.java, popupIntent).setup().get()
        assertEquals("Bad App", popup.findViewById<TextView>(R.id.av_popup_textView_ApplicationName).text.toString())
        assertEquals("Trojan.X", popup.findViewById<TextView>(R.id.av_popup_textView_VirusName).text.toString())

        val nm = app.getSystemService(NotificationManager::class.java)
        // A notification with the antivirus id is posted first, so the test can check that the
        // uninstall click cancels it.
        nm.notify(CyderelAntivirusNotifications.AvNotificationID, NotificationCompat.Builder(app, "av").build())
        popup.findViewById<Button>(R.id.av_popup_button_uninstall).performClick()
        val uninstall = shadowOf(popup).nextStartedActivity
        // The uninstall request targets the package through a package: URI, and the popup then
        // finishes.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals("package:com.bad.app", uninstall.dataString)
        assertTrue(popup.isFinishing)
        assertEquals(0, shadowOf(nm).allNotifications.size)

        // Built with the extras the popup reads directly, for the package that has a device-admin
        // receiver.
        val adminPopup = Robolectric.buildActivity(AntivirusPopup::class.java, Intent(app, AntivirusPopup::class.java)
            .putExtra("APP_NAME", "Bad Admin").putExtra("THREAT_NAME", "Spy.Y").putExtra("PACKAGE_NAME", "com.bad.admin"))
            .setup().get()
        adminPopup.findViewById<Button>(R.id.av_popup_button_uninstall).performClick()
        // For that package the uninstall click starts nothing and the popup stays open.
        assertEquals(null, shadowOf(adminPopup).nextStartedActivity)
        assertFalse(adminPopup.isFinishing)
        adminPopup.findViewById<Button>(R.id.av_popup_button_Cancel).performClick()
        // Cancel goes back to MainActivity with FLAG_ACTIVITY_NEW_TASK set and finishes the popup.
        val back = shadowOf(adminPopup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(adminPopup.isFinishing)
    }

    @Test
    @Config(qualifiers = "h300dp") // a screen shorter than the main screen's content, so it can scroll
    fun theAntitheftPartIsShownForSectionTwoAndAskedForOnRegistration() {
        // visible() attaches the window so layout runs and views have positions to scroll to.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("section_number", 2)).setup().visible()
        val activity = controller.get()
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.rl_att_main_layout)
        // The app is not a device admin, so the disabled fragment with its grant button is shown.
        assertTrue(shown() is AntitheftDisabledFragment)
        assertNotNull(activity.findViewById(R.id.btn_grant_permission))
        // section_number 2 scrolls to the anti-theft part.
        val scroll = activity.findViewById<ScrollView>(R.id.main_scroll)
        // The expected scroll is the section's top capped at the largest scroll, content height
        // minus viewport height; for instance, a top of 900 with content 1000 and viewport 300
        // gives 700.
        assertEquals(activity.findViewById<View>(R.id.rl_att_main_layout).top.coerceAtMost(
            scroll.getChildAt(0).height - scroll.height), scroll.scrollY)
        // Guards against both sides being 0, which would pass the equality without any scroll.
        assertTrue(scroll.scrollY > 0)

        // REGISTRATION asks for the rights at once.
        val registration = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("REGISTRATION", true)).setup().get()
        // With REGISTRATION the device-admin request is started during setup, with no click.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(registration).nextStartedActivity.action)
    }

    @Test
    fun theUnableToConnectMessageShowsWhileItsFlagIsSet() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val message = controller.get().findViewById<View>(R.id.main_unable_to_connect)
        assertEquals(View.GONE, message.visibility)
        SmallOfficeUtilsConstants.setShouldShowMessageUnableToConnectInMainScreen(app, true)
        // The flag is read on resume, so pause and resume make the screen pick up the change.
        controller.pause().resume()
        assertEquals(View.VISIBLE, message.visibility)
    }

    @Test
    fun theMenuOpensEachScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((item, screen) in listOf(R.id.main_menu_settings to SettingsActivity::class.java,
                R.id.main_menu_about to AboutActivity::class.java, R.id.main_menu_logs to LogsActivity::class.java)) {
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(shadowOf(activity).clickMenuItem(item))
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            // Each started screen is built from its intent to check that it sets up without
            // throwing.
            Robolectric.buildActivity(screen, next).setup()
        }
    }

    @Test
    fun theSettingsSwitchSavesRoamingAndTellsTheServerUnlessManagedByTheAdministrator() {
        val (srv, data) = TestSupport.startServer()
        server = srv
        File(data, "devices.txt").appendText("SRV-1 client-1 SMO-DEMO-TOKEN-0001 active 2024-01-01 Robo\n")
        // The token and client id are written under the app's preference keys and match the device
        // line registered above.
        prefs().edit().putString("BACKEND_AUTH_TOKEN", "SMO-DEMO-TOKEN-0001").putString("CLIENT_INSTALLATION_ID", "client-1").commit()
        SmallOfficeUtilsConstants.saveSettingsClientInSharedPreferences(app, Settings(managedByAdmin = false))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val switch = settings.findViewById<SwitchCompat>(R.id.switch_connect_roaming)
        assertTrue(switch.isEnabled)
        // The switch is enabled when not managed by the administrator and starts unchecked because
        // roamingConnect is false.
        assertFalse(switch.isChecked)
        switch.performClick()
        // The local setting changes at once; the server side is checked by waiting below.
        assertTrue(SmallOfficeUtilsConstants.getSettingsClientFromSharedPreferences(app).roamingConnect)
        val events = File(data, "events.txt")
        // Waits until events.txt exists and has a first line, which is the settings event sent by
        // the switch.
        val line = waitFor("the settings event") { events.takeIf { it.exists() }?.readLines()?.firstOrNull() }
        assertTrue(line, line.contains("\tclient-1\t"))
        assertTrue(line, line.contains("\"roamingConnect\":true"))
        // The server also keeps the new settings in its per-client file.
        assertTrue(File(data, "settings/client-1.json").readText().contains("\"roamingConnect\":true"))

        SmallOfficeUtilsConstants.saveSettingsClientInSharedPreferences(app, Settings(roamingConnect = true, managedByAdmin = true))
        val managed = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val managedSwitch = managed.findViewById<SwitchCompat>(R.id.switch_connect_roaming)
        assertTrue(managedSwitch.isChecked)
        // When managed by the administrator, the switch shows the stored value but cannot be
        // changed.
        assertFalse(managedSwitch.isEnabled)
    }

    @Test
    fun testActivityAntitheftFragmentAndLogsFragmentShowTheirLayouts() {
        val test = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertNotNull(test.supportActionBar)
        // commitNow adds the fragment at once, so its views exist for the text check that follows.
        test.supportFragmentManager.beginTransaction().replace(android.R.id.content, SMOBG_AntitheftFragment.newInstance()).commitNow()
        assertTrue(hasText(test.window.decorView, app.getString(R.string.att_title)))

        val logs = Robolectric.buildActivity(LogsActivity::class.java).setup().get()
        assertTrue(hasText(logs.findViewById(R.id.container), app.getString(R.string.logs_title)))
    }

    /**
     * Searches depth-first for a TextView whose text equals the given string exactly; views that
     * are neither TextView nor ViewGroup never match.
     */
    private fun hasText(view: View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString() == text
        is android.view.ViewGroup -> (0 until view.childCount).any { hasText(view.getChildAt(it), text) }
        else -> false
    }
}
