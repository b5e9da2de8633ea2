package hu.welbetix.legendrally.utils;

/**
 * A segment from p1 to p2, used by the no-go zone ray casting.
 */
public class Line {
    public Point p1;
    public Point p2;

    public Line(Point p1, Point p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
