/*
 * Shows the device-admin info screen and reports the user's choice as an activity result. When
 * launched with the extra "info" set to true, it only informs: the button reads cancel and no
 * result is set. Otherwise the button returns RESULT_OK and a back press returns RESULT_CANCELED.
 */
package com.cyderel.smalloffice.antitheft.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.cyderel.smalloffice.R

class AntitheftEnableDeviceAdminInfoActivity : AppCompatActivity() {

    private var info = false

    override fun onBackPressed() {
        if (!info) {
            setResult(Activity.RESULT_CANCELED)
        }
        super.onBackPressed()
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        if (bundle != null) {
            // check if info mode was requested
            info = bundle.getBoolean("info", false)
        }
        setContentView(R.layout.activity_antitheft_enable_device_admin_info_v2)
        val okButton = findViewById<Button>(R.id.att_ask_device_admin_ok)
        if (info) okButton.setText(R.string.common_cancel)
        okButton.setOnClickListener { v ->
            if (!info) {
                setResult(Activity.RESULT_OK)
            }
            this@AntitheftEnableDeviceAdminInfoActivity.finish()
        }
    }

}
