/*
 * Gson payload that reports a device-name change. It holds the install GUID, a fixed cid, the
 * computer-name endpoint event type and a success status, with the new name nested under
 * "details". When Gson is built to exclude fields without @Expose, only these fields are written.
 */
package com.cyderel.smalloffice.AppEvents

import com.cyderel.smalloffice.antivirus.EventsAntivirus.EndpointEventType
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventStatus
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeviceNameChangedEvent(installGuid:String,deviceName:String) {
    @SerializedName("installGUID")
    @Expose
    var clientInstallationID: String

    @SerializedName("cid")
    @Expose
    val cid: String = "52"

    @SerializedName("endpointEventType")
    @Expose
    val endpointEventType:Int = EndpointEventType.ComputerName.getEndpointEventType()

    @SerializedName("type")
    @Expose
    val type:Int = EventStatus.Success.getEventStatus()

    @SerializedName("details")
    @Expose
    val details:DeviceNameChangedEventDetails

    init {
        clientInstallationID = installGuid
        details = DeviceNameChangedEventDetails(deviceName)
    }


}
