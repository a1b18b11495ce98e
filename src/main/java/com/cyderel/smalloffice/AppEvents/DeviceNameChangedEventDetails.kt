/*
 * Nested object that writes the new device name as "deviceName" inside a device-name-changed
 * event.
 */
package com.cyderel.smalloffice.AppEvents

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeviceNameChangedEventDetails(deviceName:String) {
    @SerializedName("deviceName")
    @Expose
    var devName:String

    init{
        devName = deviceName
    }
}
