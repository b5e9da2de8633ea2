/*
 * Gson-mapped record of what was submitted at a point: photo, GPS position and time, answers,
 * secret and creation stamp.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Data implements Serializable {

    /**
     * Boxed Integer and Double types let an absent key stay null instead of becoming zero.
     */
    @SerializedName("id")
    public Integer id;

    @SerializedName("photo")
    public String photo;

    @SerializedName("gps_lat")
    public Double gpsLat;

    @SerializedName("gps_lng")
    public Double gpsLng;

    @SerializedName("gps_time")
    public String gpsTime;

    @SerializedName("question_answers")
    public String questionAnswers;

    @SerializedName("secret")
    public String secret;

    @SerializedName("created")
    public String created;

}
