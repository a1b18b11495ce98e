/*
 * Builds a JSON-ready settings event from fixed numeric defaults, with a Settings payload nested
 * under "eventDetails".
 */
package com.cyderel.smalloffice.settings

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The property settingsEventDetail maps to the JSON key "eventDetails"; its default wraps a new
 * Settings(), not the stored values.
 */
data class SettingsEvents  (
    @Expose
    @SerializedName("type")
    val type: Int = 2,
    @Expose
    @SerializedName("endpointEventType")
    val endpointEventType: Int = 3,
    @Expose
    @SerializedName("status")
    val status: Int = 2,
    @Expose
    @SerializedName("cid")
    val cid: Int = 52,
    @Expose
    @SerializedName("eventDetails")
    val settingsEventDetail: SettingsEventDetails = SettingsEventDetails(Settings())
)
