/*
 * Shows the roaming-connection switch, reading its state from SettingsViewModel and pushing user
 * changes both to the view model and to the server. A tap rebuilds the settings from shared
 * preferences with the new switch value, passes them to updateSettings, and sends them wrapped in
 * a SettingsEvents through CommandExecutor. When managedByAdmin is true the switch is disabled, so
 * the user cannot change it. onResume re-reads both values, so changes made while the screen was
 * hidden show up.
 */
package com.cyderel.smalloffice.gui

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProviders
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antitheft.functionality.CommandExecutor
import com.cyderel.smalloffice.settings.SettingsEventDetails
import com.cyderel.smalloffice.settings.SettingsEvents
import com.cyderel.smalloffice.settings.SettingsViewModel

class SettingsActivity : AppCompatActivity() {

    lateinit var ctx: Context

    lateinit var settingsModel: SettingsViewModel
    lateinit var enableRoaming: SwitchCompat
    var managedByAdmin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        ctx = this
        // to block rotation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT


        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        enableRoaming = findViewById(R.id.switch_connect_roaming)

        settingsModel =
            ViewModelProviders.of(this).get(SettingsViewModel::class.java)

        //set value as state in the switch once screen is opened
        enableRoaming.isChecked = settingsModel.getAllSettings().value!!.roamingConnect
        managedByAdmin = settingsModel.getAllSettings().value!!.managedByAdmin

        // get value from switch
        enableRoaming.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // When the switch button is pressed, update the UI settings
                // then sync with server to notify change
                val settingsClient = SmallOfficeUtilsConstants
                    .getSettingsClientFromSharedPreferences(ctx)

                // A switch toggles before its click listener runs, so isChecked already holds the
                // new state.
                settingsClient.roamingConnect = enableRoaming.isChecked

                val eventDetails = SettingsEventDetails(settingsClient)
                val settingsEvents = SettingsEvents(settingsEventDetail = eventDetails)
                settingsModel.updateSettings(settingsClient)
                // The this@ qualifier is needed because a plain this inside the object refers to
                // the listener.
                CommandExecutor.syncSettingsFromClientToServer(this@SettingsActivity, settingsEvents)
            }
        }
        )

        managedByAdmin = settingsModel.getAllSettings().value!!.managedByAdmin
        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG,"ManagedByAdmin onCreate() : $managedByAdmin", Log.DEBUG)
        // An admin-managed setting is shown but cannot be toggled.
        enableRoaming.isEnabled = !managedByAdmin

    }


    override fun onResume() {
        super.onResume()
        enableRoaming.isChecked = settingsModel.getAllSettings().value!!.roamingConnect
        managedByAdmin = settingsModel.getAllSettings().value!!.managedByAdmin
        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG,"ManagedByAdmin onResume() : $managedByAdmin", Log.DEBUG)
        enableRoaming.isEnabled = !managedByAdmin
    }
}
