/*
 * Device infection status event, uploaded after scans and package removals: its details carry
 * whether malware is still recorded on the device (InfectionsStatus).
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventInfectionStatus {
    public EventInfectionStatus() {
    }

    @Expose
    @SerializedName("eventDetails")
    public EventInfectionStatusDetails eventInfectionStatusDetails = new EventInfectionStatusDetails();

    public EventInfectionStatusDetails getEventInfectionStatusDetails() {
        return eventInfectionStatusDetails;
    }

    public void setEventInfectionStatusDetails(EventInfectionStatusDetails eventInfectionStatusDetails) {
        this.eventInfectionStatusDetails = eventInfectionStatusDetails;
    }
}
