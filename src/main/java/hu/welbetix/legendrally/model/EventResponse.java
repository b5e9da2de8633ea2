/*
 * Full description of one event as Gson reads it, including timing, display assets, speed
 * settings, no-go zones and the list of points of interest.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings({"NullableProblems", "unused"})
public class EventResponse implements Serializable {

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

    @SerializedName("bg")
    public String bg;

    @SerializedName("user_status")
    public ArrayList<String> userStatus;

    @SerializedName("registration_secret")
    public String registrationSecret;

    // start and end stay raw strings here; no date parsing happens in this class.
    @SerializedName("start")
    public String start;

    @SerializedName("end")
    public String end;

    @SerializedName("duration")
    public Integer duration;

    @SerializedName("theme")
    public String theme;

    // speedlimit and speedtolerance are boxed Integers, so an event without them yields null
    // rather than zero.
    @SerializedName("speedlimit")
    public Integer speedLimit;

    @SerializedName("speedtolerance")
    public Integer speedTolerance;

    @SerializedName("ngz")
    public NoGoZones noGoZones;

    @SerializedName("pois")
    public ArrayList<Poi> pois;

}
