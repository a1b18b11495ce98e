/*
 * Carries the detail block of a malware detection event, nested under the eventDetails key of
 * AntivirusUserEventToUpload. The defaults describe an infected item deleted during an on-demand
 * scan, with a newly generated guid. Callers set time, name and the AVMalwareEntry details before
 * the event is serialized.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

import com.cyderel.smalloffice.database.dbAvEntries.AVMalwareEntry;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class EventDetails{

    @Expose
    @SerializedName("time")
    public String time = "2019-04-08T07:57:35+020";

    @Expose
    @SerializedName("name")
    public String name = "aaaa";

    @Expose
    @SerializedName("status")
    public int status = MalwareDetectedStatus.MalwareDetectedStatusInfected.getMalwareDetectedStatus();

    /**
     * Each instance gets its own id: a random UUID with its four dashes removed and its letters
     * upper-cased, giving 32 hex characters, e.g. 1b4e28ba-2fa1-11d2-883f-0016d3cca427 becomes
     * 1B4E28BA2FA111D2883F0016D3CCA427.
     */
    @Expose
    @SerializedName("guid")
    public String guid = UUID.randomUUID().toString().replaceAll("-","").toUpperCase();

    @Expose
    @SerializedName("action")
    public int action = MalwareDetectedAction.MalwareDetectedActionDelete.getMalwareDetectedAction();

    @Expose
    @SerializedName("type")
    public int type = MalwareDetectedType.MalwareTypeOnDemand.getMalwareDetectedType();

    @Expose
    public AVMalwareEntry details = null;

    public EventDetails() {}

    public int getAction() {
        return action;
    }

    public AVMalwareEntry getDetails() {
        return details;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setDetails(AVMalwareEntry details) {
        this.details = details;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }
}
