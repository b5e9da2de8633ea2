/*
 * Reply to an upload: the stored record with the same keys as Data plus team_id, event_poi_id and
 * point.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadResponse implements Serializable {

    @SerializedName("id")
    public Integer id;

    @SerializedName("team_id")
    public Integer teamId;

    @SerializedName("event_poi_id")
    public Integer eventPoiId;

    @SerializedName("gps_lat")
    public Double gpsLat;

    @SerializedName("gps_lng")
    public Double gpsLng;

    @SerializedName("photo")
    public String photo;

    @SerializedName("question_answers")
    public String questionAnswers;

    @SerializedName("secret")
    public String secret;

    @SerializedName("gps_time")
    public String gpsTime;

    @SerializedName("created")
    public String created;

    /**
     * point is a boxed Integer, so a reply without it gives null rather than zero.
     */
    @SerializedName("point")
    public Integer point;

}
