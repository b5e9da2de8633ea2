package hu.welbetix.legendrally.utils;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Holds a single polygon and tests whether a point lies inside it with a ray-casting count.
 */
public class NoGoZones {

    private static NoGoZones _noGoZones = null;
    private Context mContext = null;
    private Point[] polygon;

    private NoGoZones(Context context) {
        mContext = context;
    }

    public static NoGoZones getInstance(Context context) {
        if (_noGoZones == null) {
            _noGoZones = new NoGoZones(context);
        }
        return _noGoZones;
    }

    /**
     * Only a bounding-box test, so it is meaningful only for points already known to be collinear
     * with the line.
     */
    private int onLine(Line l1, Point p) {
        // Checking whether the point p(x,y) lies within the bounding box of line l1 (x1,y1,x2,y2)
        return (p.gps_lat <= Math.max(l1.p1.gps_lat, l1.p2.gps_lat)
                && p.gps_lat >= Math.min(l1.p1.gps_lat, l1.p2.gps_lat)
                && (p.gps_lng <= Math.max(l1.p1.gps_lng, l1.p2.gps_lng)
                && p.gps_lng >= Math.min(l1.p1.gps_lng, l1.p2.gps_lng)))
                ? 1 : 0;
    }

    // Check A->B line directions, from start to end
    // returns:  0 - Collinear points
    //           1 - Clockwise points
    //           2 - Counter-clockwise
    private int direction(Point A, Point B, Point C) {
        // Cross product with lng as x and lat as y. Example: A=(0,0), B=(0,1), C=(1,1) as
        // (lat,lng) gives val = 1·1 − 0·0 = 1, so 1.
        double val = (B.gps_lng - A.gps_lng) * (C.gps_lat - B.gps_lat)
                - (B.gps_lat - A.gps_lat) * (C.gps_lng - B.gps_lng);
        if (val == 0)
            return 0;   // Collinear
        else if (val < 0)
            return 2;    // Anti-clockwise direction
        return 1;       // Clockwise direction
    }

    private int isIntersect(Line l1, Line l2) {
        // Four direction for two lines and points of other line
        int dir1 = direction(l1.p1, l1.p2, l2.p1);
        int dir2 = direction(l1.p1, l1.p2, l2.p2);
        int dir3 = direction(l2.p1, l2.p2, l1.p1);
        int dir4 = direction(l2.p1, l2.p2, l1.p2);

        // When intersecting
        if (dir1 != dir2 && dir3 != dir4)
            return 1;
        // When p1 of line2 are on the line1
        if (dir1 == 0 && onLine(l1, l2.p1) == 1)
            return 1;
        // When p2 of line2 are on the line1
        if (dir2 == 0 && onLine(l1, l2.p2) == 1)
            return 1;
        // When p1 of line1 are on the line2
        if (dir3 == 0 && onLine(l2, l1.p1) == 1)
            return 1;
        // When p2 of line1 are on the line2
        if (dir4 == 0 && onLine(l2, l1.p2) == 1)
            return 1;
        return 0;
    }

    /**
     * Replaces any earlier polygon. It must be called before checkInside, or polygon is null.
     */
    public void addPolygon(String zone) {
        Gson gson = new Gson();
        polygon = gson.fromJson(zone, Point[].class);
    }

    /**
     * Returns 1 inside or on an edge, and 0 otherwise.
     */
    public int checkInside(Point p) {
        int polygonSize = polygon.length;
        // When polygon has fewer than 3 vertices, it is not a polygon
        if (polygonSize < 3)
            return 0;
        // Create a far away point, its longitude is close to that of point p
        Point exline = new Point(9999, p.gps_lng - 0.001);
        Line l1 = new Line(p, exline);
        int count = 0;
        int i = 0;
        // Visits every side once, including the closing side from the last vertex back to the
        // first.
        do {
            // Forming a line from two consecutive points of poly
            Line side = new Line(polygon[i], polygon[(i + 1) % polygonSize]);
            if (isIntersect(side, l1) == 1) {
                // If p is collinear with the side, it is inside only when it lies on it
                if (direction(side.p1, p, side.p2) == 0)
                    return onLine(side, p);
                count++;
            }
            i = (i + 1) % polygonSize;
        } while (i != 0);
        // When count is odd
        return count & 1;
    }

}
