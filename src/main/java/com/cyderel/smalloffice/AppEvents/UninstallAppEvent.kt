/*
 * Gson payload that announces an uninstall. It carries the install GUID under "installGUID", the
 * same fixed cid and success status as the device-name event, and the Uninstall endpoint event
 * type. Unlike that event, it has no details object.
 */
package com.cyderel.smalloffice.AppEvents

import com.cyderel.smalloffice.antivirus.EventsAntivirus.EndpointEventType
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventStatus
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UninstallAppEvent(installGuid:String) {
    @SerializedName("installGUID")
    @Expose
    var clientInstallationID: String

    @SerializedName("cid")
    @Expose
    val cid: String = "52"

    @SerializedName("endpointEventType")
    @Expose
    val endpointEventType:Int = EndpointEventType.Uninstall.getEndpointEventType()


    @SerializedName("type")
    @Expose
    val type:Int = EventStatus.Success.getEventStatus()

    init {
        clientInstallationID = installGuid

    }

}
