/*
 * Blocks the app when registration is refused because the subscription has no free device slot.
 * It offers a contact-administrator button, and back sends the user to the home screen.
 */
package com.cyderel.smalloffice.gui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

class MaximumSlotsReachedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maximum_slots_reached)

        val btnContactAdmin = findViewById<Button>(R.id.btn_contactAdmin_max_slots)
        btnContactAdmin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) { SmallOfficeUtilsConstants.contactAdministrator(this@MaximumSlotsReachedActivity) }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // send the user to the home screen
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }
}
