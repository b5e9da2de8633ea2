/*
 * Holds three separate point lists read from keys ngz1, ngz2 and ngz3; an absent key leaves that
 * list null.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class NoGoZones implements Serializable {

    @SerializedName("ngz1")
    public ArrayList<GPSPoint> ngz1;

    @SerializedName("ngz2")
    public ArrayList<GPSPoint> ngz2;

    @SerializedName("ngz3")
    public ArrayList<GPSPoint> ngz3;

}
