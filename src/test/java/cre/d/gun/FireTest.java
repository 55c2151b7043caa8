/*
 * Checks that AbstractFire predicts its own robot moving straight along the compass heading: from
 * (400, 100), heading 0 at 8 per tick for 5 ticks, y rises by 40.
 */
package cre.d.gun;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

import app.targeting.FakeRobot;
import robot.targeting.Vector;

public class FireTest {

    @Test
    public void ownPositionIsPredictedAlongTheCompassHeading() {
        FakeRobot robot = new FakeRobot();
        AbstractFire fire = new AbstractFire(robot);
        robot.at(1, 400, 100, 0, 8);
        robot.setExpectedMovement(new Vector(0, 0));
        fire.myPosition = new Point2D.Double(400, 100);
        // Heading north at full speed
        assertEquals(new Point2D.Double(400, 140), fire.predictPosition(5));
    }
}
