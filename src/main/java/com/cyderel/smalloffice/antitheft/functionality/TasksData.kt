/*
 * Holds one task record that Gson maps to and from JSON under the listed keys. Keys that are
 * absent from the JSON leave the field defaults in place, such as recurrence 1.
 */
package com.cyderel.smalloffice.antitheft.functionality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TasksData {

    @Expose
    @SerializedName("scheduled")
    var scheduled: Boolean = false

    @Expose
    @SerializedName("startTimeUnix")
    var startTimeUnix: Long = 0

    @Expose
    @SerializedName("id")
    var id: String = ""

    @Expose
    @SerializedName("command")
    var command: String = ""

    @Expose
    @SerializedName("recurrence")
    var recurrence: Int = 0x1
}
