/*
 * Blocks the app when the subscription has expired. It offers a contact-administrator button, and
 * back sends the user to the home screen.
 */
package com.cyderel.smalloffice.gui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

open class ExpiredSubscriptionActivity : AppCompatActivity() {

    // MaximumSlotsReachedActivity shows its own message with the same button and back behaviour.
    protected open val layout = R.layout.activity_layout_subscription_expired

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)

        val btnContactAdmin = findViewById<Button>(R.id.btn_contactAdmin_fail_reg)
        btnContactAdmin.setOnClickListener(object : View.OnClickListener {
            // Hands this activity to the shared contact-administrator helper.
            override fun onClick(v: View) { SmallOfficeUtilsConstants.contactAdministrator(this@ExpiredSubscriptionActivity) }
        });
    }

    override fun onBackPressed() {
        // Finishes this activity, then starts the launcher as a new task, so back never lands on
        // an app screen.
        super.onBackPressed()
        // send the user to the home screen
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }
}
