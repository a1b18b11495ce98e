/*
 * Gson model of one server command, read by the executor for its name, parameter and ID; when the
 * JSON omits a field, the default here stays, which leaves taskId and status null.
 */
package com.cyderel.smalloffice.antitheft.functionality;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReceivedCommands {
    @Expose
    @SerializedName("commandType")
    public String commandType = "keep-last";
    @Expose
    @SerializedName("id")
    public String id = "";
    @Expose
    @SerializedName("commandParam")
    public String commandParam = "";
    @Expose
    @SerializedName("userId")
    public String userId = "";

    @Expose
    @SerializedName("command")
    public String command = "";
    @Expose
    @SerializedName("taskId")
    public String taskId = null;
    @Expose
    @SerializedName("timestamp")
    public long timestamp = 0;
    @Expose
    @SerializedName("status")
    public String status = null;
    @Expose
    @SerializedName("cid")
    public int cid = 52;
}
