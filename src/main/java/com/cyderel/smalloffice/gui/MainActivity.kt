/*
 * The main screen. Its button starts a full scan through CyderelAntivirusService, or stops the
 * running one. The "BROADCAST_LOCAL" messages show the scan's progress and, at its end, its result,
 * after which the last scan (with the time since it) and the stored malware are read again; each
 * installed app's malware entry opens AntivirusPopup (file entries are only listed). The
 * anti-theft part hosts AntitheftFragmentMain while CydeRelDeviceAdminReceiver is an active device
 * admin and AntitheftDisabledFragment otherwise; onFragmentInteraction asks Android for those
 * rights. Extras: section_number 2 scrolls to the anti-theft part, REGISTRATION=true asks for the
 * rights at once. The menu opens Settings, About and Logs.
 */
package com.cyderel.smalloffice.gui

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antitheft.functionality.CommandExecutor
import com.cyderel.smalloffice.antitheft.functionality.CydeRelDeviceAdminReceiver
import com.cyderel.smalloffice.antitheft.ui.AntitheftDisabledFragment
import com.cyderel.smalloffice.antitheft.ui.AntitheftFragmentMain
import com.cyderel.smalloffice.antivirus.functionality.APKInfoProvider
import com.cyderel.smalloffice.antivirus.functionality.AntivirusStateUtils
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusService
import com.cyderel.smalloffice.antivirus.functionality.scanner.ScanResult
import com.cyderel.smalloffice.antivirus.ui.AntivirusPopup
import com.cyderel.smalloffice.antivirus.ui.SmobgscanMalwareViewModel

class MainActivity : AppCompatActivity(), AntitheftFragmentMain.OnMainFragmentInteractionListener,
    AntitheftDisabledFragment.OnMainFragmentInteractionListener {

    lateinit var ctx: Context

    lateinit var scanButton: Button
    lateinit var scanStatusText: TextView
    lateinit var lastScanText: TextView
    lateinit var malwareList: LinearLayout
    lateinit var scanModel: SmobgscanMalwareViewModel
    lateinit var deviceAdmin: ComponentName

    /**
     * Reads the Bundle that the service and AntivirusStateUtils put in the Message under "msg".
     * Progress carries "message" and "percentage"; the end of a scan carries "message" with
     * "scanned", "infected" and "unable_parse", after which the stored results are shown again.
     */
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = intent.getParcelableExtra<Message>("msg")?.obj as? Bundle ?: return
            if (data.containsKey("scanned")) {
                scanStatusText.text = data.getString("message")
                if (data.getInt("infected") > 0) {
                    AntivirusStateUtils.setInfectedState(ctx, ScanResult(infected = data.getInt("infected"), totalApks = data.getInt("scanned")))
                } else {
                    AntivirusStateUtils.setCleanState(ctx, null)
                }
                scanButton.setText(R.string.main_scan_start)
                showStoredResults()
            } else {
                scanStatusText.text = "${data.getString("message")} ${data.getInt("percentage")}%"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ctx = this

        scanButton = findViewById(R.id.main_scan_button)
        scanStatusText = findViewById(R.id.main_scan_status)
        lastScanText = findViewById(R.id.main_last_scan)
        malwareList = findViewById(R.id.main_malware_list)
        scanModel = ViewModelProviders.of(this).get(SmobgscanMalwareViewModel::class.java)
        deviceAdmin = ComponentName(this, CydeRelDeviceAdminReceiver::class.java)

        // isScanning turns true only once the service has started, so the label is set here.
        scanButton.setOnClickListener {
            if (CyderelAntivirusService.isScanning()) {
                CyderelAntivirusService.StopScan()
                AntivirusStateUtils.setStoppedState(ctx)
                scanStatusText.setText(R.string.main_av_on_scan_cancelled_by_user)
                scanButton.setText(R.string.main_scan_start)
            } else {
                ContextCompat.startForegroundService(ctx, Intent(ctx, CyderelAntivirusService::class.java))
                scanButton.setText(R.string.main_scan_stop)
            }
        }

        // The anti-theft notification opens this screen with section_number 2.
        if (intent.getIntExtra("section_number", 0) == 2) {
            val scroll = findViewById<ScrollView>(R.id.main_scroll)
            scroll.post { scroll.scrollTo(0, findViewById<View>(R.id.rl_att_main_layout).top) }
        }
        // CommandExecutor sets REGISTRATION when the administrator enabled anti-theft but this app
        // is not yet a device admin.
        if (intent.getBooleanExtra("REGISTRATION", false)) {
            onFragmentInteraction()
        }
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, IntentFilter("BROADCAST_LOCAL"))
        scanButton.setText(if (CyderelAntivirusService.isScanning()) R.string.main_scan_stop else R.string.main_scan_start)
        findViewById<View>(R.id.main_unable_to_connect).visibility =
            if (SmallOfficeUtilsConstants.getShouldShowMessageUnableToConnectInMainScreen(ctx)) View.VISIBLE else View.GONE
        showStoredResults()
        showAntitheftPart()
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver)
        super.onPause()
    }

    /**
     * The last scan row is date, files count and malware count, or empty before the first scan.
     */
    private fun showStoredResults() {
        val db = BGSmallOfficeApp.getDBManager()
        val lastScan = db.lastScanStatusArray
        if (lastScan.size == 3) {
            lastScanText.text = getString(R.string.main_last_scan, scanModel.getTimeSinceDate(lastScan[0]), lastScan[1], lastScan[2])
            lastScanText.visibility = View.VISIBLE
        } else {
            lastScanText.visibility = View.GONE
        }
        malwareList.removeAllViews()
        for (entry in db.installedMal + db.filesMal) {
            // For a file the name lookup fails and gives back the path itself.
            val appName = APKInfoProvider.getAppNameForPackage(ctx, entry.fileName)
            val row = layoutInflater.inflate(android.R.layout.simple_list_item_1, malwareList, false) as TextView
            row.text = "$appName: ${entry.malware}"
            // AntivirusPopup uninstalls apps, so a file entry opens nothing.
            if (entry.isInstalled) row.setOnClickListener {
                val popup = Intent(ctx, AntivirusPopup::class.java)
                popup.putExtra("APP_NAME", appName)
                popup.putExtra("THREAT_NAME", entry.malware)
                popup.putExtra("PACKAGE_NAME", entry.fileName)
                startActivity(popup)
            }
            malwareList.addView(row)
        }
    }

    /**
     * Replaces the hosted fragment only when it does not match the device-admin state, so a
     * resume keeps the shown one. A switched-off AntitheftFragmentMain gives way to
     * AntitheftDisabledFragment on the next resume.
     */
    private fun showAntitheftPart() {
        val shown = supportFragmentManager.findFragmentById(R.id.rl_att_main_layout)
        val isDeviceAdmin = CommandExecutor.isSMOAppDeviceAdmin(this)
        if (shown == null || (shown is AntitheftFragmentMain) != isDeviceAdmin) {
            val fragment = if (isDeviceAdmin) AntitheftFragmentMain().newInstance(false) else AntitheftDisabledFragment()
            supportFragmentManager.beginTransaction().replace(R.id.rl_att_main_layout, fragment).commit()
        }
    }

    /**
     * AntitheftDisabledFragment starts the device-admin info screen through this activity, so its
     * result arrives here and is handed on to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (supportFragmentManager.findFragmentById(R.id.rl_att_main_layout) as? AntitheftDisabledFragment)
            ?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Asks Android to make CydeRelDeviceAdminReceiver a device admin; onResume then shows the
     * anti-theft part for the new state.
     */
    override fun onFragmentInteraction() {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin)
        startActivity(intent)
    }

    override fun onAntitheftActivation(value: Boolean) {
        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "onAntitheftActivation : $value", Log.DEBUG)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val screen = when (item.itemId) {
            R.id.main_menu_settings -> SettingsActivity::class.java
            R.id.main_menu_about -> AboutActivity::class.java
            R.id.main_menu_logs -> LogsActivity::class.java
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(Intent(this, screen))
        return true
    }
}
