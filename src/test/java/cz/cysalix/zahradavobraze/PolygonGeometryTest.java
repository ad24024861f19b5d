/*
 * Checks PolygonGeometry.isSimple against hand-built outlines: a concave pentagon passes, while
 * too few points, crossing edges, repeated or collinear vertices, and a vertex touching another
 * edge are rejected.
 */
package cz.cysalix.zahradavobraze;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PolygonGeometryTest {
    private static boolean simple(float... xy) {
        List<float[]> points = new ArrayList<>();
        // Consecutive values form one x,y point, so the argument count must be even.
        for (int i = 0; i < xy.length; i += 2) points.add(new float[]{xy[i], xy[i + 1]});
        return PolygonGeometry.isSimple(points);
    }

    @Test public void onlyOutlinesThatNeitherCrossNorTouchThemselvesAreSimple() {
        assertTrue(simple(0, 0, 1, 0, 0.5f, 0.2f, 1, 1, 0, 1));
        assertFalse(simple(0, 0, 1, 0));
        assertFalse(simple(0, 0, 1, 1, 1, 0, 0, 1));
        assertFalse(simple(0, 0, 1, 0, 1, 0, 0, 1));
        assertFalse(simple(0, 0, 1, 0, 0.5f, 0));
        assertFalse(simple(0, 0, 1, 0, 0.5f, 0, 0.5f, 1));
        // The fourth vertex (0.5,0) lies on the first edge, touching it without crossing.
        assertFalse(simple(0, 0, 1, 0, 1, 1, 0.5f, 0, 0, 1));
    }
}
