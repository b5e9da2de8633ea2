/*
 * Team settings as returned in a reply, each field mapped by Gson from the key in its annotation.
 */
package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TeamSettingsResponse implements Serializable {

    @SerializedName("nickname")
    public String nickname;

    @SerializedName("name")
    public String name;

    @SerializedName("team_name")
    public String teamName;

    /**
     * pilot_name has no counterpart in TeamSettingsRequest; nickname and name arrive alongside it
     * as separate fields.
     */
    @SerializedName("pilot_name")
    public String pilotName;

    @SerializedName("navigator_name")
    public String navigatorName;

    @SerializedName("phonenumber")
    public String phoneNumber;

    @SerializedName("vehicletype")
    public String vehicleType;

    @SerializedName("platenumber")
    public String plateNumber;

    @SerializedName("emergencyemail")
    public String emergencyEmail;

}
