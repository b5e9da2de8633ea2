/*
 * Waypoint reply keeping only the created value, as a string.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WayPointResponse implements Serializable {

    @SerializedName("created")
    public String created;

}
