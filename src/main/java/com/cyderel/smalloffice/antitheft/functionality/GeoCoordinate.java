/*
 * Coordinates of an uploaded location, which Gson writes as Latitude and Longitude; both stay 0
 * until set.
 */
package com.cyderel.smalloffice.antitheft.functionality;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeoCoordinate {
    @Expose
    @SerializedName("Latitude")
    public double latitude = 0;
    @Expose
    @SerializedName("Longitude")
    public double longitude = 0;
}
