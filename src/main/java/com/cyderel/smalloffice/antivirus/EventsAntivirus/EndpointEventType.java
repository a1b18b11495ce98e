/*
 * Subtype of an endpoint event. 3 (settings) and 4 (anti-theft component status) are sent as
 * literals by SettingsEvents and AntitheftComponentStatusEvent, so those codes are not reused here.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

public enum EndpointEventType {
    MalwareDetected(1),
    ComputerName(2),
    Uninstall(5);

    private final int endpointEventType;

    EndpointEventType(int endpointEventType) {
        this.endpointEventType = endpointEventType;
    }

    public int getEndpointEventType() {
        return endpointEventType;
    }
}
