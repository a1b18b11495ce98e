/*
 * Holds six on/off device options as a Gson-mapped data class whose JSON keys equal the property
 * names; it is passed to the settings store and nested inside SettingsEvents.
 */
package com.cyderel.smalloffice.settings

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Building it with no arguments makes every flag true except roamingConnect, which is false; the
 * fields are var, so callers can change one and save the same instance.
 */
data class Settings(
    @Expose
    @SerializedName("wifiConnect")
    var wifiConnect: Boolean = true,
    @Expose
    @SerializedName("roamingConnect")
    var roamingConnect: Boolean = false,
    @Expose
    @SerializedName("enableAntitheft")
    var enableAntitheft: Boolean = true,
    @Expose
    @SerializedName("bootScan")
    var bootScan: Boolean = true,
    @Expose
    @SerializedName("registerScan")
    var registerScan: Boolean = true,
    @Expose
    @SerializedName("managedByAdmin")
    var managedByAdmin: Boolean = true
)
