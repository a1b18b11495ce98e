/*
 * Gson model for a device description. Every property has a default, so DeviceInfo() builds with
 * no arguments, and the nested platformInfo comes from PlatformInfo's own defaults.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @Expose @SerializedName("deviceMAC") var deviceMAC: String = "02:00:00:00:00:00",
    @Expose @SerializedName("deviceIMEI") var deviceIMEI: String = "1",
    @Expose @SerializedName("deviceType") var deviceType: String = "MOBILE",
    @Expose  var deviceModel: String = "OnePlus ONEPLUS A3000",
    @Expose @SerializedName("platformInfo") var platformInfo: PlatformInfo = PlatformInfo(),
    @Expose @SerializedName("clientInstallationId")  var clientInstallationId : String = "",
    @Expose @SerializedName("deviceSerialNumber")  var deviceSerialNumber : String = "UNKNOWN"
)
