/*
 * Status report for one received command, keyed by install GUID and commandId. status defaults to
 * COMMAND_RECEIVED, and the companion constants hold the status strings the code offers. Their
 * case is mixed ("Started" but "success"), so code comparing against them must match exactly.
 */
package com.cyderel.smalloffice.antitheft.functionality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CommandStatusUpdate(
    @SerializedName("installGuid")
    @Expose
    var installGuid: String? = null,

    @SerializedName("commandId")
    @Expose
    var commandId: String? = null,

    @SerializedName("status")
    @Expose
    var status: String = COMMAND_RECEIVED
)
     {
        companion object{
            const val COMMAND_RECEIVED:String  = "received"
            const val COMMAND_STARTED:String = "Started"
            const val COMMAND_EXECUTED:String ="success"
            const val COMMAND_FAILED:String ="failed"
        }

}
