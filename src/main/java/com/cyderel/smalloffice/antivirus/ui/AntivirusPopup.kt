/*
 * Shows an alert naming an app and the threat found in it, both read from the launching intent,
 * and lets the user dismiss it or uninstall the app. Cancel opens MainActivity in a new task and
 * closes the popup. Uninstall first checks whether the package declares a device-admin receiver.
 * If it does not, the popup starts the system uninstall screen, closes itself and cancels the
 * antivirus notification. If it does, nothing happens.
 */
package com.cyderel.smalloffice.antivirus.ui

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusNotifications
import com.cyderel.smalloffice.gui.MainActivity

class AntivirusPopup : AppCompatActivity() {

    lateinit var ctx: Context
    var packName: String? = null

    /**
     * Queries every broadcast receiver that handles the device-admin-enabled action and returns
     * true if one belongs to packageName, compared case-insensitively. This finds declared
     * receivers whether or not admin rights are active.
     */
    private fun checkIfInstalledApplicationIsDeviceAdmin(packageName: String): Boolean {
        val mainIntent = Intent("android.app.action.DEVICE_ADMIN_ENABLED", null)
        val pkgManager = packageManager
        val appList: List<ResolveInfo> = pkgManager.queryBroadcastReceivers(mainIntent, 0)
        var isDeviceAdm = false
        for (info in appList) {
            if (info.activityInfo.applicationInfo.packageName
                    .equals(
                        packageName, ignoreCase = true
                    )
            ) {
                isDeviceAdm = true
                break
            }
        }
        return isDeviceAdm
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun doUninstall(packageName: String?) {
        if (packageName != null) {
            if (!checkIfInstalledApplicationIsDeviceAdmin(packageName)) {
                val packageURI = Uri.parse("package:$packageName")
                // API 14 and later get ACTION_UNINSTALL_PACKAGE, and older versions fall back to
                // ACTION_DELETE with the same package: URI.
                val uninstallIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Intent(
                        Intent.ACTION_UNINSTALL_PACKAGE,
                        packageURI,
                    )
                } else {
                    Intent(
                        Intent.ACTION_DELETE,
                        packageURI,
                    )
                }
                startActivity(uninstallIntent)
                finish()

                // The notification is cancelled only on this path, so choosing Cancel leaves it
                // showing.
                ctx = applicationContext
                val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.cancel(CyderelAntivirusNotifications.AvNotificationID)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_antivirus_popup)
        ctx = this

        val cancelButton = findViewById<Button>(R.id.av_popup_button_Cancel)
        val uninstallButton = findViewById<Button>(R.id.av_popup_button_uninstall)
        val appNameText = findViewById<TextView>(R.id.av_popup_textView_ApplicationName)
        val virusNameText = findViewById<TextView>(R.id.av_popup_textView_VirusName)
        val appName = intent.getStringExtra("APP_NAME")
        appNameText.text = appName
        val threatName = intent.getStringExtra("THREAT_NAME")
        virusNameText.text = threatName
        // The !! throws if PACKAGE_NAME is missing, so the launcher must always supply it. A
        // missing app or threat name just leaves that text empty.
        packName = intent.getStringExtra("PACKAGE_NAME")!!

        // Touches outside the window do not close the popup, so the user must pick a button or
        // press back.
        this.setFinishOnTouchOutside(false);

        cancelButton.setOnClickListener {
            val confIntent = Intent(ctx, MainActivity::class.java)
            confIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(confIntent)
            this@AntivirusPopup.finish()
        }
        uninstallButton.setOnClickListener { doUninstall(packName) }
    }

    /**
     * The menu key is consumed and ignored, and every other key gets the default handling.
     */
    override fun onKeyDown(keycode: Int, event: KeyEvent): Boolean {
        if (keycode == KeyEvent.KEYCODE_MENU)  //handle menu key
            return true
        return super.onKeyDown(keycode, event)
    }

}
