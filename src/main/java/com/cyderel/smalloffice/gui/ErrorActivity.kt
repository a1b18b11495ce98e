/*
 * Shows a server error passed in through intent extras and sets what the single button does. If
 * SERVER_ERROR_MESSAGE mentions an expired token or a bad login, the button is relabelled and
 * contacts the administrator. Otherwise it keeps the layout's label and retries registration
 * through RetrofitUtils.doRegister.
 */
package com.cyderel.smalloffice.gui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.retrofit.RetrofitUtils

class ErrorActivity : AppCompatActivity() {
    /**
     * Holds this activity for the retry listener. It is assigned at the start of onCreate, before
     * any click can read it.
     */
    lateinit var ctx: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ctx = this
        setContentView(R.layout.activity_error_500)

        var errMessage: String? = null
        var serverErrorMsg: String? = null
        var extras = intent.extras
        if (extras != null) {
            // Both strings stay null when the intent has no extras or lacks the key.
            errMessage = extras.getString("ERROR_MESSAGE")
        }
        if (extras != null) {
            serverErrorMsg = extras.getString("SERVER_ERROR_MESSAGE")
        }

        // The shown text is ERROR_MESSAGE, not the server message that decides the button.
        findViewById<TextView>(R.id.txtView_serverError_code).setText(errMessage)

        val btn = findViewById<Button>(R.id.btn_installation_disabled_contact_admin)
        /**
         * If the server message contains TokenExpired or BadLogin, drive user to contact Administrator
         */
        if (serverErrorMsg != null &&
            (serverErrorMsg.contains("TokenExpired", ignoreCase = true)
            || serverErrorMsg.contains("BadLogin", ignoreCase = true)))
        {
            btn.text = resources.getText(R.string.contact_administrator_button_label)
            btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    SmallOfficeUtilsConstants.contactAdministrator(this@ErrorActivity)
                }
            })
        } else {
            btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Retries registration using the stored activity as the context.
                    RetrofitUtils.doRegister(ctx)
                }
            })
        }
    }

    private fun formatErrorMessage (msg: String?): String {
        BGLog.Log("ERROR ", msg, Log.DEBUG)
        // Inserts msg into the server_error_code string resource as its format argument.
        return String.format(resources.getString(R.string.server_error_code), msg)
    }
}
