/*
 * Wraps a Settings object under the JSON key "settings" to form an event's details.
 */
package com.cyderel.smalloffice.settings

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SettingsEventDetails  (
    @Expose
    @SerializedName("settings")
    val settings: Settings
)
