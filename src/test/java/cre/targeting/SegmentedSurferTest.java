/*
 * Calls SegmentedSurfer's static movement helpers directly: path prediction with math-radian
 * headings (0 east, counterclockwise), velocity segments and reversal steps, and turning a goal or
 * force vector into a movement whose speed falls with the cosine of the turn.
 */
package cre.targeting;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.junit.Test;

import app.targeting.TacticManager;
import robot.targeting.Vector;

public class SegmentedSurferTest {

    @Test
    public void predictsStraightAndCurvedPathsInMathRadians() {
        Point2D.Double start = new Point2D.Double(100, 100);
        assertEquals(new Point2D.Double(124, 100), SegmentedSurfer.predictLinearPosition(3, start, 0, 8));
        Point2D.Double back = SegmentedSurfer.predictLinearPosition(-2, start, Math.PI / 2, 8);
        assertEquals(84, back.y, 1e-9);
        // A quarter circle to the left, heading north: radius 8 / (pi / 20)
        Point2D.Double end = SegmentedSurfer.predictArcPosition(10, start, Math.PI / 2, 8, Math.PI / 20);
        // Turning pi/20 per tick for 10 ticks sweeps pi/2, so the end lies one radius west and one
        // radius north of the start.
        double radius = 8 / (Math.PI / 20);
        assertEquals(100 - radius, end.x, 1e-9);
        assertEquals(100 + radius, end.y, 1e-9);
    }

    @Test
    public void reversingBrakesByTwoThenSpeedsUpByOne() {
        assertEquals(4, SegmentedSurfer.segmentIndex(8));
        assertEquals(2, SegmentedSurfer.segmentIndex(-3));
        // Read as ticks of reversing: 8 brakes to 6, 4 and reaches 0 at tick 4, then -1, -2 by
        // tick 6; -3 brakes to -1 then stops at 0; rest speeds up to 1, 2.
        assertEquals(4, SegmentedSurfer.nextVelocity(8, 2), 0);
        assertEquals(0, SegmentedSurfer.nextVelocity(8, 4), 0);
        assertEquals(-2, SegmentedSurfer.nextVelocity(8, 6), 0);
        assertEquals(0, SegmentedSurfer.nextVelocity(-3, 2), 0);
        assertEquals(2, SegmentedSurfer.nextVelocity(0, 2), 0);
    }

    @Test
    public void movementBacksUpToAGoalBehindAndSlowsInTurns() {
        // Heading east, goal almost straight behind: back up, turning 10 degrees
        Vector movement = SegmentedSurfer.smartTurn(0, new Vector(170, 50));
        // The direction comes out at -10, and the speed is 8 × cos 10°, negative for backing up.
        assertEquals(0, TacticManager.normalizeDegrees(movement.getDirection() + 10), 1e-9);
        assertEquals(-8 * Math.cos(Math.toRadians(10)), movement.getDistance(), 1e-9);
        // Goal straight ahead: full speed
        assertEquals(8, SegmentedSurfer.smartTurn(90, new Vector(90, 50)).getDistance(), 1e-9);
        // No way left after the forces: the total force sets it
        movement = SegmentedSurfer.chooseMovement(0, new Vector(45, 0), new Vector(60, 30), new ArrayList());
        // With an empty list the 60-degree vector decides, not the zero-length one at 45, and the
        // speed falls to 8 × cos 60° = 4.
        assertEquals(60, movement.getDirection(), 1e-9);
        assertEquals(8 * Math.cos(Math.toRadians(60)), movement.getDistance(), 1e-9);
    }
}
