/*
 * Checks that a Vector built between two points in compass radians keeps that unit when copied or
 * added to a degree vector, by projecting each result from the origin.
 */
package robot.targeting;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

public class VectorTest {

    private static void assertPoint(double x, double y, Point2D.Double actual) {
        assertEquals(x, actual.x, 1e-9);
        assertEquals(y, actual.y, 1e-9);
    }

    @Test
    public void compassRadianVectorsStayCompassRadiansWhenCopiedAndAdded() {
        Point2D.Double origin = new Point2D.Double(0, 0);
        // 10 to the north-east, as a gun aims
        Vector aim = Vector.betweenRadians(origin, new Point2D.Double(6, 8));
        assertPoint(6, 8, new Vector(aim).project(origin));

        // Adding 5 to the east, in degrees
        assertPoint(11, 8, aim.add(new Vector(0, 5)).project(origin));
        // A zero-length start adds nothing, so only the 5 to the east remains.
        assertPoint(5, 0, new Vector(0, 0, false).add(new Vector(0, 5)).project(origin));
    }
}
