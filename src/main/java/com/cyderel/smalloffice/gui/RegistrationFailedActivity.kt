/*
 * Shows the registration-failed layout with a retry button. Each tap calls
 * RetrofitUtils.doRegister with this activity as context, and repeated taps issue repeated calls.
 */
package com.cyderel.smalloffice.gui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.retrofit.RetrofitUtils

class RegistrationFailedActivity : AppCompatActivity() {

    lateinit var ctx : Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_failed)

        // Assigned before any click can reach the listener that reads it.
        ctx = this

        findViewById<Button>(R.id.btn_try_again_fail_reg).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                RetrofitUtils.doRegister(ctx)
            }
        })
    }
}
