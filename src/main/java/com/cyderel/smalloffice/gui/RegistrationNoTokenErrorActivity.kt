/*
 * Shows a screen whose one button starts the system uninstall flow for this app, after recording
 * an uninstall flag. Pressing Back sends the user to the home screen instead of an earlier screen
 * of this app.
 */
package com.cyderel.smalloffice.gui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

class RegistrationNoTokenErrorActivity : AppCompatActivity() {

    private lateinit var uninstallBtn: Button

    private fun uninstallApp(){

        // The package: scheme with this app's own name tells ACTION_DELETE which app to remove.
        var packageURI = Uri.parse("package:" + applicationContext.packageName)
        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "packageUninstalled " + packageURI, Log.DEBUG)

        // The flag is saved before the uninstall dialog opens; nothing here clears it if the user
        // cancels.
        SmallOfficeUtilsConstants.setUninstallFlagForUninstallEvent(this, true)
        val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(uninstallIntent)
    }

    override fun onBackPressed() {
        // Super finishes this activity; the home intent then brings up the launcher.
        super.onBackPressed()
        // go to the home screen
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homeIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_no_token_error)

        // A click on this button starts uninstallApp.
        uninstallBtn = findViewById<Button>(R.id.btn_contactAdmin_fail_reg)

        uninstallBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                uninstallApp()
            }
        })

    }
}
