/*
 * Account data read back after authentication; each public field is filled from the JSON key in
 * its annotation, and a missing key leaves null.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthResponse implements Serializable {

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("team_name")
    public String teamName;

    @SerializedName("deviceid")
    public String deviceId;

}
