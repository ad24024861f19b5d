/*
 * Decides whether a point hits a polygon by running an even-odd ray crossing test and an edge
 * distance test together, in one pass over the edges.
 */
package cz.cysalix.zahradavobraze;

final class SelectionHitTest {
    private SelectionHitTest() { }

    /**
     * True inside the polygon, or within tolerance of one of its edges.
     */
    static boolean containsOrNear(float x, float y, float[][] polygon, float tolerance) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            float xi = polygon[i][0], yi = polygon[i][1], xj = polygon[j][0], yj = polygon[j][1];
            // Flips on each edge straddling y whose crossing lies right of x. A horizontal edge
            // never straddles, so the division never divides by zero.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
            double abx = xi - xj, aby = yi - yj, lengthSquared = abx * abx + aby * aby;
            // A zero-length edge measures the distance to its one point.
            double t = lengthSquared == 0 ? 0
                    : Math.max(0, Math.min(1, ((x - xj) * abx + (y - yj) * aby) / lengthSquared));
            if (Math.hypot(x - (xj + abx * t), y - (yj + aby * t)) <= tolerance) return true;
        }
        return inside;
    }
}
