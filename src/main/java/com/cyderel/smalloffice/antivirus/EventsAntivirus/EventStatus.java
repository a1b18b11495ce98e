/*
 * Status of a reported event or task step; SettingsEvents and the device-name and uninstall
 * events send Success as 2.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

public enum EventStatus {
    InProgress(1),
    Success(2),
    Failed(3);

    private final int eventStatus;

    EventStatus(int eventStatus) {
        this.eventStatus = eventStatus;
    }

    public int getEventStatus() {
        return eventStatus;
    }
}
