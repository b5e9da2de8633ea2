/*
 * One point of interest within an event: position with radius, display texts and media, duration,
 * the integer settings manual and required, its questions, and a nested Data record.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Poi implements Serializable {

    @SerializedName("id")
    public Integer id;

    @SerializedName("name")
    public String name;

    @SerializedName("type")
    public String type;

    @SerializedName("description")
    public String description;

    @SerializedName("cover")
    public String cover;

    @SerializedName("gps_lat")
    public Double gpsLat;

    @SerializedName("gps_lng")
    public Double gpsLng;

    @SerializedName("gps_radius")
    public Integer gpsRadius;

    @SerializedName("manual")
    public Integer manual;

    @SerializedName("duration")
    public Integer duration;

    @SerializedName("required")
    public Integer required;

    @SerializedName("questions")
    public ArrayList<Question> questions;

    @SerializedName("video")
    public String video;

    /**
     * data nests a Data object under its own key, so submission details sit inside each point
     * rather than in a separate list.
     */
    @SerializedName("data")
    public Data data;

}
