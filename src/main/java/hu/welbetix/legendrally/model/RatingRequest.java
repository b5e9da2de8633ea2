package hu.welbetix.legendrally.model;

/**
 * The event rating sent by the rating screen, a whole number of stars.
 */
public class RatingRequest {

    private int rate;

    public void setRate(int rate) {
        this.rate = rate;
    }

}
