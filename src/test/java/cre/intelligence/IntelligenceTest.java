package cre.intelligence;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

import app.targeting.FakeRobot;
import app.targeting.VirtualBullet;
import robocode.Bullet;
import robot.targeting.EnemyTarget;

public class IntelligenceTest {

    /** Scans an enemy at full speed each tick from 1 to the last, its heading turned by the given degrees. */
    private static EnemyTarget turningEnemy(FakeRobot robot, String name, double[] turns) {
        EnemyTarget enemy = null;
        // Turns add up before each scan, so turns[0] already applies at tick 1; the enemy stays
        // 300 due north.
        double heading = 90;
        for (int t = 0; t < turns.length; t++) {
            heading += turns[t];
            robot.at(t + 1, 400, 100, 0, 0);
            enemy = robot.scan(name, 0, 300, heading, 8);
        }
        return enemy;
    }

    @Test
    public void aTurnPatternKeepsTheTurnRateOfItsOwnTicks() {
        EnemyTarget enemy = turningEnemy(new FakeRobot(), "turner", new double[] { 0, 4, 4, 4, 4, 4, 1, 2 });
        // Read in one pass, as after a gap in the scans: the run of 4 degree turns ends at tick 6
        NavTracker tracker = new NavTracker(enemy);
        tracker.recordHistory();
        // 4 degrees is 0.0698 radians; the rate comes out negative for turns that raise the
        // compass heading.
        assertEquals(-0.0698, tracker.getLastPattern().getAngVelRad(), 1e-9);
    }

    @Test
    public void noDodgeFactorWithoutATimeWindowToMeasure() {
        // Intelligence keeps static state; resetting it keeps earlier tests from changing the
        // factor.
        Intelligence.reset();
        FakeRobot robot = new FakeRobot();
        EnemyTarget enemy = turningEnemy(robot, "dodger", new double[] { 0, 4, 4, 4, 4, 4, 4, 4 });
        // Two shots at it in the tick it becomes the primary target, where its last pattern ends
        for (int id = 1; id <= 2; id++)
            enemy.getHitEvents().add(new VirtualBullet(new Bullet(0, 400, 100, 3, "fake", "dodger", true, id), 8,
                    "dodger", new Point2D.Double(400, 100)));
        enemy.setPrimary(true);
        Intelligence.analyzeIntelligence(enemy, robot.getPositionLog());
        assertEquals(0, Intelligence.getBulletDodgeFactor(enemy).getFactor(), 0);
    }
}
