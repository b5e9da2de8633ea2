/*
 * Mutable holder for the fields a sign-in or sign-up call sends: credentials, personal and team
 * details, vehicle data and device identifiers. Callers fill it through setters, and any field
 * left unset stays null.
 */
package hu.welbetix.legendrally.model;

public class AuthRequest {

    private String email;
    private String password;
    private String name;
    private String nickname;
    /**
     * Fields keep underscored or run-together names while the accessors use camel case, such as
     * team_name behind getTeamName; a serializer that reads fields, as Gson does by default, emits
     * the field names, so renaming a field changes the sent key.
     */
    private String team_name;
    private String phonenumber;
    private String vehicletype;
    private String platenumber;
    private String deviceid;
    /**
     * deviceid, devicedata and log are plain strings with no format checked here; whatever text a
     * caller sets is passed on unchanged.
     */
    private String devicedata;
    private String log;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTeamName() {
        return team_name;
    }

    public void setTeamName(String team_name) {
        this.team_name = team_name;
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

    public void setPlateNumber(String platenumber) {
        this.platenumber = platenumber;
    }

    public String getDeviceId() {
        return deviceid;
    }

    public void setDeviceId(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getDeviceData() {
        return devicedata;
    }

    public void setDeviceData(String devicedata) {
        this.devicedata = devicedata;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

}
