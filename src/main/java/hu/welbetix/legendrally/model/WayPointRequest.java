/*
 * Mutable holder for one position sample to be sent: time, coordinates, speed, accuracy, an
 * optional no-go zone status, feedback text and a point-of-interest id.
 */
package hu.welbetix.legendrally.model;

public class WayPointRequest {

    private String gps_time;
    /**
     * Coordinates, speed and accuracy are primitive doubles, so a request whose setters were
     * skipped still carries 0.0 for them, indistinguishable from a real zero.
     */
    private double gps_lat;
    private double gps_lng;
    private double gps_speed;
    private double gps_accuracy;
    /**
     * nogozone_status and event_poi_id are boxed Integers and stay null until set; default Gson
     * omits null fields when writing JSON.
     */
    private Integer nogozone_status;
    private String feedback;
    private Integer event_poi_id;

    /**
     * Accessor names drop the gps_ prefix, so getTime returns gps_time.
     */
    public String getTime() {
        return gps_time;
    }

    public void setTime(String gps_time) {
        this.gps_time = gps_time;
    }

    public double getLat() {
        return gps_lat;
    }

    public void setLat(double gps_lat) {
        this.gps_lat = gps_lat;
    }

    public double getLng() {
        return gps_lng;
    }

    public void setLng(double gps_lng) {
        this.gps_lng = gps_lng;
    }

    public double getSpeed() {
        return gps_speed;
    }

    public void setSpeed(double gps_speed) {
        this.gps_speed = gps_speed;
    }

    public double getAccuracy() {
        return gps_accuracy;
    }

    public void setAccuracy(double gps_accuracy) {
        this.gps_accuracy = gps_accuracy;
    }

    public Integer getNoGoZoneStatus() {
        return nogozone_status;
    }

    public void setNoGoZoneStatus(Integer nogozone_status) {
        this.nogozone_status = nogozone_status;
    }

    public Integer getEventPoiId() {
        return event_poi_id;
    }

    public void setEventPoiId(Integer event_poi_id) {
        this.event_poi_id = event_poi_id;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

}
