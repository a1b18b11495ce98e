/*
 * Holds one endpoint event in the shape Gson serializes for upload, with the event's type,
 * subtype, cid and status codes at the top level and an EventDetails object nested under
 * eventDetails. Every field has a default, so a new instance already describes a successful
 * malware-detected endpoint event and callers only use the setters for what differs.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AntivirusUserEventToUpload {
    public AntivirusUserEventToUpload() {
    }

    @Expose
    @SerializedName("type")
    public int type = EventType.EndpointEvent.getEventType();

    @Expose
    @SerializedName("endpointEventType")
    public int endpointEventType = EndpointEventType.MalwareDetected.getEndpointEventType();

    @Expose
    @SerializedName("cid")
    public int cid = 52;

    @Expose
    @SerializedName("status")
    public int status = EventStatus.Success.getEventStatus();

    /**
     * Built eagerly so getEventDetails never returns null on a new instance; setEventDetails can
     * still store null, and Gson's default settings then leave the key out.
     */
    @Expose
    @SerializedName("eventDetails")
    public EventDetails eventDetails = new EventDetails();

    public int getCid() {
        return cid;
    }

    public int getEndpointEventType() {
        return endpointEventType;
    }

    public EventDetails getEventDetails() {
        return eventDetails;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setEndpointEventType(int endpointEventType) {
        this.endpointEventType = endpointEventType;
    }

    public void setEventDetails(EventDetails eventDetails) {
        this.eventDetails = eventDetails;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }
}
