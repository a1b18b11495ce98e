/*
 * Kind of event posted to the backend: an endpoint event (type 2, as the settings and
 * anti-theft component payloads send it) or the status of a received command.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

public enum EventType {
    EndpointEvent(2),
    CommandStatus(1);

    private final int eventType;

    EventType(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
