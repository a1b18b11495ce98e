/*
 * Status of the anti-theft component: started, or switched off in the settings.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

public enum ComponentStatusType {
    ComponentStatusStarted(1),
    ComponentStatusSettingsOff(2);

    private final int componentStatusType;

    ComponentStatusType(int componentStatusType) {
        this.componentStatusType = componentStatusType;
    }

    public int getComponentStatusType() {
        return componentStatusType;
    }
}
