/*
 * Blocks the app on a disabled device. It offers a button to contact the administrator, and back
 * leaves for the home screen.
 */
package com.cyderel.smalloffice.gui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

class DisabledDeviceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disable_device_error)

        findViewById<Button>(R.id.btn_installation_disabled_contact_admin).setOnClickListener(
            object : View.OnClickListener {
            override fun onClick(v: View) {
                SmallOfficeUtilsConstants.contactAdministrator(this@DisabledDeviceActivity)
            }
        })
    }

    override fun onBackPressed() {
        // super finishes this activity first. The HOME intent then brings up the launcher, so back
        // never returns into the app.
        super.onBackPressed()
        // send the user to the home screen
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        // NEW_TASK lets the launcher open as its own task.
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }
}
