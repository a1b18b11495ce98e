/*
 * Gson payload that reports the outcome of one server command: the commandId it answers, a
 * command-status event type, and a status that starts as success. type and status are both var, so
 * a caller can set a different outcome before serializing.
 */
package com.cyderel.smalloffice.antitheft.functionality

import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventStatus
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventType
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AntitheftEvent(commandId: String) {
    @SerializedName("commandId")
    @Expose
    var commandId: String

    @SerializedName("type")
    @Expose
    var type = EventType.CommandStatus.getEventType()

    @SerializedName("cid")
    @Expose
    val cid:Int = 52

    @SerializedName("status")
    @Expose
    var status = EventStatus.Success.getEventStatus()

    init {
        this.commandId = commandId
    }


}
