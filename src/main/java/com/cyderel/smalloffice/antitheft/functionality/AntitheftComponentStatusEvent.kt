/*
 * Gson payload that reports the anti-theft component's status. cid, type and endpointEventType are
 * fixed literals. eventDetails starts with the component-started code, so a new instance reports
 * "started" unless eventDetails is replaced.
 */
package com.cyderel.smalloffice.antitheft.functionality

import com.cyderel.smalloffice.antivirus.EventsAntivirus.ComponentStatusType
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AntitheftComponentStatusEvent {


    @SerializedName("cid")
    @Expose
    val cid:Int = 52

    @SerializedName("type")
    @Expose
    val type:Int = 2

    @SerializedName("endpointEventType")
    @Expose
    val endpointEventType:Int = 4

    @SerializedName("eventDetails")
    @Expose
    var eventDetails: AntitheftComponentEventDetails = AntitheftComponentEventDetails(
        ComponentStatusType.ComponentStatusStarted.getComponentStatusType())

}
