/*
 * Progress or result of a server scan task, sent as the request body of
 * updateAntivirusScanningProgressEvent: the task id, the occurrence (Unix seconds) it reports on,
 * its EventStatus and the scan details nested under eventDetails.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventProgressUpdate {
    public EventProgressUpdate() {
    }

    @Expose
    @SerializedName("taskId")
    public String taskId = "";

    @Expose
    @SerializedName("taskOccurrenceId")
    public long taskOccurrenceId = 0;

    @Expose
    @SerializedName("status")
    public int status = EventStatus.InProgress.getEventStatus();

    /**
     * Built eagerly, so callers can fill scanStarted on a new instance.
     */
    @Expose
    @SerializedName("eventDetails")
    public EventProgressStatusDetails eventDetails = new EventProgressStatusDetails();

    public EventProgressStatusDetails getEventDetails() {
        return eventDetails;
    }

    public int getStatus() {
        return status;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getTaskOccurrenceId() {
        return taskOccurrenceId;
    }

    public void setEventDetails(EventProgressStatusDetails eventDetails) {
        this.eventDetails = eventDetails;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskOccurrenceId(long taskOccurrenceId) {
        this.taskOccurrenceId = taskOccurrenceId;
    }
}
