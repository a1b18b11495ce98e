/*
 * Network the device is on, as SmallOfficeUtilsConstants.getConnectionType reports it; that
 * method returns 0 for any other connected network, so no constant here uses 0.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

public enum ConnectionType {
    WIFI_CONNECTION(1),
    ROAMING_CONNECTION(2),
    MOBILE_CONNECTION(3),
    NO_CONNECTION(4);

    private final int connectionType;

    ConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getConnectionType() {
        return connectionType;
    }
}
