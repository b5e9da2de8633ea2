/*
 * Latitude and longitude pair; primitive doubles mean a missing key leaves 0.0, not null.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GPSPoint implements Serializable {

    @SerializedName("gps_lat")
    public double gpsLat;

    @SerializedName("gps_lng")
    public double gpsLng;

}
