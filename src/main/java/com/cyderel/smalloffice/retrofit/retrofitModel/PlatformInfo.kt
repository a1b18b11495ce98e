/*
 * Gson model for the platformInfo object that DeviceInfo nests.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All defaults allow no-argument construction, which DeviceInfo relies on for its own platformInfo
 * default.
 */
data class PlatformInfo(
    @Expose @SerializedName("platformType") var platformType: String = "ANDROID",
    @Expose @SerializedName("name") var name: String = "KitKat",
    @Expose @SerializedName("version") var version: String = "7",
    @Expose @SerializedName("productId") var productId: String = ""
)
