package app.nav;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.junit.Test;

import app.targeting.FakeRobot;
import app.targeting.TacticManager;
import app.targeting.TargetFiredEvent;
import cre.config.Constants;
import robot.targeting.EnemyTarget;
import robot.targeting.ShadowWave;
import robot.targeting.Vector;

public class NavTest {

    private static void assertDirection(double expected, double actual) {
        assertEquals(0, TacticManager.normalizeDegrees(actual - expected), 1);
    }

    private static Vector wallForceAt(Nav nav, double x, double y) {
        nav.myPosition = new Point2D.Double(x, y);
        nav.forceVectors = new ArrayList();
        return nav.wallForce();
    }

    @Test
    public void wallsPushTheRobotBackIntoTheField() {
        Nav nav = new Nav(new FakeRobot());
        double push = Constants.GRAVITY_CONSTANT / 900 * Constants.baseWeight;
        Vector force = wallForceAt(nav, 30, 300);
        assertDirection(0, force.getDirection());
        assertEquals(push, force.getDistance(), 1e-6);
        assertDirection(180, wallForceAt(nav, 770, 300).getDirection());
        assertDirection(90, wallForceAt(nav, 400, 30).getDirection());
        assertDirection(270, wallForceAt(nav, 400, 570).getDirection());
        force = wallForceAt(nav, 30, 30);
        assertDirection(45, force.getDirection());
        assertEquals(push * Math.sqrt(2), force.getDistance(), 1e-6);
        assertEquals(0, wallForceAt(nav, 400, 300).getDistance(), 0);
    }

    /** Direction of the pursuit toward the corner chosen with an enemy at the given place. */
    private static double cornerPursuit(double enemyX, double enemyY) {
        FakeRobot robot = new FakeRobot();
        AgwsCornerNav nav = new AgwsCornerNav(robot);
        robot.at(1, 390, 100, 0, 0);
        double dx = enemyX - 390, dy = enemyY - 100;
        robot.scan("enemy", Math.toDegrees(Math.atan2(dx, dy)), Math.hypot(dx, dy), 0, 0);
        robot.setExpectedMovement(new Vector(0, 0));
        nav.act();
        return robot.getPursuitVector().getDirection();
    }

    @Test
    public void cornerNavHeadsForTheLeastCrowdedNearCorner() {
        // The two lower corners are equally near; an enemy makes the other one the choice.
        assertDirection(Math.toDegrees(Math.atan2(-100, 410)), cornerPursuit(60, 60));
        assertDirection(Math.toDegrees(Math.atan2(-100, -390)), cornerPursuit(740, 60));
    }

    @Test
    public void orbitalNavMakesAWaveOfAShotAndMovesAwayFromItsBullets() {
        FakeRobot robot = new FakeRobot();
        OrbitalNav nav = new OrbitalNav(robot);
        EnemyTarget enemy = null;
        // Standing, then at full speed: the wave must take the segments of the tick before the shot
        for (long t = 1; t < 10; t++) {
            robot.at(t, 550, 300, 0, t < 6 ? 0 : 8);
            if (enemy == null)
                enemy = robot.scan("enemy", 0, 250, 90, 0);
            nav.reset();
        }
        robot.at(10, 550, 300, 0, 0);
        nav.handle(new TargetFiredEvent(10, enemy, 3.0));

        assertEquals(1, OrbitalNav.waves.size());
        ShadowWave wave = (ShadowWave) OrbitalNav.waves.first();
        assertEquals(enemy.getPosition(), wave.getPosition());
        // Gun 8 segments by velocity alone: full speed is its last segment
        assertEquals(3, wave.getBins()[8]);
        assertEquals(Constants.shotsPerWave, wave.getSnapshots().size());

        robot.at(25, 550, 300, 0, 0);
        robot.setExpectedMovement(new Vector(0, 0));
        nav.act();
        // The bullets come from due north: they push the robot off their line, against the
        // centre's push to the east
        assertDirection(180, robot.getNavigationVector().getDirection());
    }
}
