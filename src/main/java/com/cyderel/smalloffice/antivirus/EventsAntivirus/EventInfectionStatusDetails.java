/*
 * Detail block of an EventInfectionStatus: the device's InfectionsStatus code, clean by default.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventInfectionStatusDetails {
    public EventInfectionStatusDetails() {
    }

    @Expose
    @SerializedName("status")
    public int status = InfectionsStatus.infectionStatusClean.getInfectionStatus();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
