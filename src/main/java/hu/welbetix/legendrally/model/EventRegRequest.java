package hu.welbetix.legendrally.model;

/**
 * Registration to an event by its secret, with the position and time (epoch ms) of the device.
 */
public class EventRegRequest {

    private String secret;
    private double lat;
    private double lng;
    private long date;

    public EventRegRequest(String secret, double lat, double lng, long date) {
        this.secret = secret;
        this.lat = lat;
        this.lng = lng;
        this.date = date;
    }

}
