/*
 * Gson payload pairing the installation ID, serialized as Guid, with a GeoCoordinate; both fields
 * start non-null.
 */
package com.cyderel.smalloffice.antitheft.functionality;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceLocation {
    @Expose
    @SerializedName("Guid")
    public String clientInstallationId = "";
    @Expose
    @SerializedName("GeoCoordinate")
    public GeoCoordinate geoCoordinate = new GeoCoordinate();
}
