/*
 * Mutable holder for the team and personal details a settings update sends, filled through
 * setters; fields never set stay null.
 */
package hu.welbetix.legendrally.model;

public class TeamSettingsRequest {

    /**
     * password travels in the same object as the profile fields; a caller that sets only profile
     * fields leaves it null.
     */
    private String password;
    private String name;
    private String nickname;
    /**
     * As in AuthRequest, accessors are camel case while fields are not, and a field-reading
     * serializer emits the field names such as team_name.
     */
    private String team_name;
    private String phonenumber;
    /**
     * navigator_name and emergencyemail appear here but not in AuthRequest, and there is no device
     * field; TeamSettingsResponse also has pilot_name, which this request cannot send.
     */
    private String navigator_name;
    private String vehicletype;
    private String platenumber;
    private String emergencyemail;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeamName() {
        return team_name;
    }

    public void setTeamName(String team_name) {
        this.team_name = team_name;
    }

    public String getNavigatorName() {
        return navigator_name;
    }

    public void setNavigatorName(String navigator_name) {
        this.navigator_name = navigator_name;
    }

    public String getPhoneNumber() {
        return phonenumber;
    }

    public void setPhoneNumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getVehicleType() {
        return vehicletype;
    }

    public void setVehicleType(String vehicletype) {
        this.vehicletype = vehicletype;
    }

    public String getPlateNumber() {
        return platenumber;
    }

    public String getEmergencyEmail() {
        return emergencyemail;
    }

    public void setEmergencyEmail(String emergencyemail) {
        this.emergencyemail = emergencyemail;
    }

    public void setPlateNumber(String platenumber) {
        this.platenumber = platenumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
