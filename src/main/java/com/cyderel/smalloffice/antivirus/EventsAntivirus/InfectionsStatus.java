/*
 * Device infection status sent in EventInfectionStatus: clean when no malware row is left.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

public enum InfectionsStatus {
    infectionStatusClean(0),
    infectionStatusInfected(1);

    private final int infectionStatus;

    InfectionsStatus(int infectionStatus) {
        this.infectionStatus = infectionStatus;
    }

    public int getInfectionStatus() {
        return infectionStatus;
    }
}
