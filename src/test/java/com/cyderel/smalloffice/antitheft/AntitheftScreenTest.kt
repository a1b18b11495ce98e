/*
 * Tests the anti-theft part of MainActivity and the device-admin receiver under Robolectric. The
 * screen test follows the grant flow through the info activity and the add-device-admin request,
 * then changes the admin state on the shadow DevicePolicyManager and pauses and resumes the
 * activity so the screen re-reads it, checking which fragment fills R.id.rl_att_main_layout and
 * how its switch is set. The receiver test sends device-admin broadcasts straight to the receiver
 * and polls the local server's events.txt for the event lines the uploads write there.
 */
package com.cyderel.smalloffice.antitheft

import android.Manifest
import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.TestSupport
import com.cyderel.smalloffice.antitheft.functionality.CydeRelDeviceAdminReceiver
import com.cyderel.smalloffice.antitheft.ui.AntitheftDisabledFragment
import com.cyderel.smalloffice.antitheft.ui.AntitheftEnableDeviceAdminInfoActivity
import com.cyderel.smalloffice.antitheft.ui.AntitheftFragmentMain
import com.cyderel.smalloffice.gui.MainActivity
import com.cyderel.smalloffice.settings.Settings
import com.cyderel.smalloffice.settings.SettingsDAO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The anti-theft part of the main screen and the device-admin receiver. */
@RunWith(RobolectricTestRunner::class)
class AntitheftScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    /**
     * The app's own receiver, used both as the expected admin extra and as the shadow's active
     * admin.
     */
    private val admin = ComponentName(app, CydeRelDeviceAdminReceiver::class.java)

    /**
     * Runs work posted to the main thread, such as fragment changes after resume.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun screenSwitchesWithDeviceAdminState() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // A local function so each check reads whichever fragment is in the container at that
        // moment.
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.rl_att_main_layout)
        assertTrue(shown() is AntitheftDisabledFragment)

        // Grant: the info screen answers OK, and the main screen then asks Android for the rights.
        main.findViewById<Button>(R.id.btn_grant_permission).performClick()
        // The request is kept so its intent can be fed back with a result below.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(AntitheftEnableDeviceAdminInfoActivity::class.java.name, request.intent.component!!.className)
        val info = Robolectric.buildActivity(AntitheftEnableDeviceAdminInfoActivity::class.java, request.intent).setup().get()
        info.findViewById<Button>(R.id.att_ask_device_admin_ok).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(info).resultCode)
        assertTrue(info.isFinishing)
        // Delivers RESULT_OK to MainActivity's onActivityResult as if the info screen had returned
        // it.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        val ask = shadowOf(main).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.action)
        // The request names this app's receiver as the admin to add.
        assertEquals(admin, ask.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        // Android made the app a device admin: the enabled screen, its switch locked while the admin manages settings.
        shadowOf(dpm).setActiveAdmin(admin)
        // The admin state is re-read on resume, so pause and resume stand in for returning from
        // the system screen.
        controller.pause().resume()
        idle()
        assertTrue(shown() is AntitheftFragmentMain)
        val switch = main.findViewById<SwitchCompat>(R.id.swEnable)
        assertTrue(switch.isChecked)
        // The switch stays locked under the default settings, which leave the device managed by an
        // admin.
        assertFalse(switch.isEnabled)
        assertEquals(app.getString(R.string.att_is_enabled), main.findViewById<TextView>(R.id.tv_att_state).text.toString())
        // Saving settings with managedByAdmin false and resuming again unlocks the switch.
        SettingsDAO(app).insertSettings(Settings(managedByAdmin = false))
        controller.pause().resume()
        idle()
        assertTrue(switch.isEnabled)

        // Switching it off gives up the rights and shows the grant screen again.
        val now = SystemClock.uptimeMillis()
        // The touch event goes straight to dispatchTouchEvent; the checks after idle() show the
        // admin rights gone and the grant button visible.
        switch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
        assertFalse(dpm.isAdminActive(admin))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_grant_permission).visibility)

        // Granted again while that screen shows, its rebuilt view follows the admin state.
        shadowOf(dpm).setActiveAdmin(admin)
        val switchedOff = shown()!!
        // Detaching and attaching the same fragment rebuilds its view without a new instance, so
        // the check tests that the view build reads the current admin state.
        main.supportFragmentManager.beginTransaction().detach(switchedOff).commitNow()
        main.supportFragmentManager.beginTransaction().attach(switchedOff).commitNow()
        assertTrue(main.findViewById<SwitchCompat>(R.id.swEnable).isChecked)
        // Removing the admin and resuming returns the container to the disabled fragment.
        dpm.removeActiveAdmin(admin)
        controller.pause().resume()
        idle()
        assertTrue(shown() is AntitheftDisabledFragment)
    }

    @Test
    fun infoModeOnlyInforms() {
        // The "info" extra turns the screen into a notice: its button reads as cancel and it
        // returns RESULT_CANCELED.
        val intent = Intent(app, AntitheftEnableDeviceAdminInfoActivity::class.java).putExtra("info", true)
        val info = Robolectric.buildActivity(AntitheftEnableDeviceAdminInfoActivity::class.java, intent).setup().get()
        val ok = info.findViewById<Button>(R.id.att_ask_device_admin_ok)
        assertEquals(app.getString(R.string.common_cancel), ok.text.toString())
        ok.performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).resultCode)
        assertTrue(info.isFinishing)
    }

    @Test
    fun deviceAdminBroadcastsUploadComponentStatusOrUninstall() {
        val (server, data) = TestSupport.startServer()
        try {
            // Adds a device row with the client id and token the app saves next.
            File(data, "devices.txt").appendText("srv-1 client-1 SMO-DEMO-TOKEN-0001 active 2024-01-01T00:00:00Z Pixel\n")
            SmallOfficeUtilsConstants.saveClientInstallationIdInSharedPreferences(app, "client-1")
            SmallOfficeUtilsConstants.saveBackendTokenToSharedPreferences(app, "SMO-DEMO-TOKEN-0001")
            val events = File(data, "events.txt")
            fun broadcast(action: String, expect: String) {
                // setComponent makes the broadcast explicit, delivering it only to the admin
                // receiver.
                app.sendBroadcast(Intent(action).setComponent(admin))
                // Uploads finish on another thread, so the helper polls events.txt while idling
                // the main looper.
                TestSupport.waitFor(expect) { events.exists() && events.readText().contains(expect) }
            }
            // Enabling is expected to upload "att":1 and disabling "att":2.
            broadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED, "\"att\":1")
            broadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED, "\"att\":2")

            // Disabled on the way to uninstalling: the uninstall event instead, and the token file goes.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            // With storage mounted and the write permission granted, getStorageDir returns the
            // token file path.
            val tokens = File(SmallOfficeUtilsConstants.getStorageDir()!!)
            tokens.writeText("SMO-DEMO-TOKEN-0001")
            // With the uninstall flag set, the next disabled broadcast sends the uninstall event,
            // deletes the token file and clears the flag.
            SmallOfficeUtilsConstants.setUninstallFlagForUninstallEvent(app, true)
            broadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED, "\"installGUID\":\"client-1\"")
            assertFalse(tokens.exists())
            assertFalse(SmallOfficeUtilsConstants.getUninstallFlag(app))
            // Still only the two earlier lines: the uninstall broadcast adds no "att" event.
            assertEquals(2, events.readLines().count { it.contains("\"att\"") })
        } finally {
            server.stop(0)
        }
    }
}
