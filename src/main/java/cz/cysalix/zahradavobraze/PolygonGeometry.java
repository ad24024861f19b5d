package cz.cysalix.zahradavobraze;

import java.util.List;

final class PolygonGeometry {
    private PolygonGeometry() { }

    /**
     * True for three or more points whose closed outline never crosses or touches itself. A
     * zero-length edge, an edge folding back along its neighbour, or all points on one line give
     * false.
     */
    static boolean isSimple(List<float[]> points) {
        int n = points.size();
        if (n < 3) return false;
        for (int i = 0; i < n; i++) {
            float[] a = points.get(i), b = points.get((i + 1) % n);
            if (a[0] == b[0] && a[1] == b[1]) return false;
            for (int j = i + 1; j < n; j++) {
                float[] c = points.get(j), d = points.get((j + 1) % n);
                // Neighbouring edges share one vertex and may only meet there: they overlap when
                // their other ends lie on one line through it, on the same side.
                if (j == i + 1) {
                    if (foldsBack(b, a, d)) return false;
                } else if (i == 0 && j == n - 1) {
                    if (foldsBack(a, b, c)) return false;
                } else if (segmentsTouch(a, b, c, d)) return false;
            }
        }
        return true;
    }

    private static boolean foldsBack(float[] shared, float[] p, float[] q) {
        double px = p[0] - shared[0], py = p[1] - shared[1];
        double qx = q[0] - shared[0], qy = q[1] - shared[1];
        return px * qy - py * qx == 0 && px * qx + py * qy > 0;
    }

    private static boolean segmentsTouch(float[] a, float[] b, float[] c, float[] d) {
        double d1 = cross(c, d, a), d2 = cross(c, d, b), d3 = cross(a, b, c), d4 = cross(a, b, d);
        if (d1 * d2 < 0 && d3 * d4 < 0) return true;
        return (d1 == 0 && within(c, d, a)) || (d2 == 0 && within(c, d, b))
                || (d3 == 0 && within(a, b, c)) || (d4 == 0 && within(a, b, d));
    }

    private static double cross(float[] from, float[] to, float[] p) {
        return ((double) to[0] - from[0]) * ((double) p[1] - from[1])
                - ((double) to[1] - from[1]) * ((double) p[0] - from[0]);
    }

    /**
     * For a point already on the segment's line: whether it lies between the ends.
     */
    private static boolean within(float[] from, float[] to, float[] p) {
        return p[0] >= Math.min(from[0], to[0]) && p[0] <= Math.max(from[0], to[0])
                && p[1] >= Math.min(from[1], to[1]) && p[1] <= Math.max(from[1], to[1]);
    }
}
