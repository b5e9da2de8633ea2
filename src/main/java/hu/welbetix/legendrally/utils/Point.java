/*
 * Holds one latitude and longitude pair as public doubles.
 */
package hu.welbetix.legendrally.utils;

public class Point {
    public double gps_lat;
    public double gps_lng;

    public Point(double gps_lat, double gps_lng) {
        this.gps_lat = gps_lat;
        this.gps_lng = gps_lng;
    }
}
