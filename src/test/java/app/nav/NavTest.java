/*
 * Drives the navigation tactics on a FakeRobot outside the engine and checks the forces, movement
 * orders, corner choice, threat ranking and shot waves they give. Each test places the robot with
 * at(), scans enemies with scan(), then either calls a force method of the tactic directly or lets
 * act() issue orders that FakeRobot keeps in its fields. Directions are math degrees,
 * counter-clockwise from east, as the wall test shows: a robot near the bottom edge is pushed
 * toward 90.
 */
package app.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

import app.targeting.FakeRobot;
import app.targeting.TacticManager;
import app.targeting.TargetFiredEvent;
import app.targeting.VirtualBullet;
import cre.config.Constants;
import robocode.Bullet;
import robocode.HitByBulletEvent;
import robot.targeting.EnemyTarget;
import robot.targeting.GravityPoint;
import robot.targeting.ShadowWave;
import robot.targeting.Vector;

public class NavTest {

    /**
     * Checks the difference after TacticManager.normalizeDegrees against a tolerance of one
     * degree, so the check is on the angle between the directions and not on the raw numbers.
     */
    private static void assertDirection(double expected, double actual) {
        assertEquals(0, TacticManager.normalizeDegrees(actual - expected), 1);
    }

    /**
     * Each probe gets a new, empty forceVectors list before wallForce runs, so a probe does not
     * start from the vectors of the one before.
     */
    private static Vector wallForceAt(Nav nav, double x, double y) {
        nav.myPosition = new Point2D.Double(x, y);
        nav.forceVectors = new ArrayList();
        return nav.wallForce();
    }

    /**
     * At x = 30 the robot is 30 from the left wall, and 900 is 30 squared, so push is the gravity
     * constant times the wall mass over the squared distance. In a corner two equal pushes at
     * right angles add to push times the square root of 2, at 45 degrees, and the centre of the
     * 800 by 600 field feels none.
     */
    @Test
    public void wallsPushTheRobotBackIntoTheField() {
        Nav nav = new Nav(new FakeRobot());
        double push = Constants.GRAVITY_CONSTANT / 900 * Constants.wallMass;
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

    @Test
    public void enemiesPushFromWhereTheyWillBeInEightTicks() {
        FakeRobot robot = new FakeRobot();
        Nav nav = new Nav(robot);
        robot.at(50, 400, 300, 0, 0);
        // 100 to the east, heading north at full speed: at (500, 364) in eight ticks
        robot.scan("enemy", 90, 100, 0, 8);
        nav.myPosition = new Point2D.Double(400, 300);
        nav.forceVectors = new ArrayList();
        // The force points from the enemy's spot in eight ticks back to the robot: (400 - 500, 300
        // - 364) = (-100, -64), hence atan2(-64, -100).
        assertDirection(Math.toDegrees(Math.atan2(-64, -100)), nav.enemyForce().getDirection());
    }

    /**
     * Tries eight headings, 0 to 315 in steps of 45, with the enemy 300 to the east; every act()
     * must leave a positive max velocity, and at least one heading must make the robot back up
     * with a negative ahead.
     */
    @Test
    public void bulletDodgeNavBacksUpAtSpeed() {
        FakeRobot robot = new FakeRobot();
        BulletDodgeNav nav = new BulletDodgeNav(robot);
        robot.at(1, 400, 300, 0, 0);
        robot.setState(robot.scan("enemy", 90, 300, 0, 0));
        int backward = 0;
        for (double heading = 0; heading < 360; heading += 45) {
            robot.heading = heading;
            robot.setExpectedMovement(new Vector(0, 0));
            nav.act();
            if (robot.ahead < 0)
                backward++;
            assertTrue("max velocity " + robot.maxVelocity, robot.maxVelocity > 0);
        }
        assertTrue(backward > 0);
    }

    /**
     * Both tactics are paused at tick 0 and only one gets a bullet hit at tick 1000; the
     * comparator must not return a positive value for the hit one against the other.
     */
    @Test
    public void aTacticHitByTheTargetNeverRanksAboveOneThatWasNot() {
        FakeRobot robot = new FakeRobot();
        robot.at(0, 400, 300, 0, 0);
        robot.setState(robot.scan("enemy", 90, 300, 0, 0));
        Nav hit = new Nav(robot), missed = new Nav(robot);
        hit.pause();
        missed.pause();
        robot.at(1000, 400, 300, 0, 0);
        hit.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, 400, 300, 0.1, "enemy", "fake", false, 1)));
        assertTrue(new WaveScoreComparator().compare(hit, missed) <= 0);
    }

    /** Direction of the pursuit toward the corner chosen with an enemy at the given place. */
    private static double cornerPursuit(boolean agws, double enemyX, double enemyY) {
        FakeRobot robot = new FakeRobot();
        Nav nav = agws ? new AgwsCornerNav(robot) : new CornerNav(robot);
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
        for (boolean agws : new boolean[] { true, false }) {
            // From (390, 100) the lower right corner at (800, 0) lies at (410, -100), so an enemy
            // near the lower left corner should send the robot there, and one near the lower right
            // corner should send it toward (0, 0) at (-390, -100).
            assertDirection(Math.toDegrees(Math.atan2(-100, 410)), cornerPursuit(agws, 60, 60));
            assertDirection(Math.toDegrees(Math.atan2(-100, -390)), cornerPursuit(agws, 740, 60));
        }
    }

    /**
     * No assertion: the test passes only if paint() on a paused tactic finishes without throwing.
     */
    @Test
    public void aRunningCornerNavPaintsBeforeItHasChosenACorner() {
        FakeRobot robot = new FakeRobot();
        Graphics2D g = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics();
        for (Nav nav : new Nav[] { new AgwsCornerNav(robot), new CornerNav(robot) }) {
            nav.pause();
            nav.paint(g);
        }
    }

    /**
     * The stale enemy hits at tick 1 and the fresh one at tick 250; both stand 200 away, east and
     * west, so only the age of the hit sets them apart.
     */
    @Test
    public void inAMeleeAFreshHitThreatensMoreThanAStaleOne() {
        FakeRobot robot = new FakeRobot();
        robot.others = 4;
        robot.at(1, 400, 300, 0, 0);
        EnemyTarget fresh = robot.scan("fresh", 90, 200, 0, 0), stale = robot.scan("stale", 270, 200, 0, 0);
        robot.setState(robot.scan("target", 0, 200, 0, 0));
        for (EnemyTarget enemy : new EnemyTarget[] { stale, fresh }) {
            HitByBulletEvent hit = new HitByBulletEvent(0, new Bullet(0, 400, 300, 1, enemy.getName(), "fake", false, 1));
            hit.setTime(robot.time);
            robot.onHitByBullet(hit);
            robot.at(250, 400, 300, 0, 0);
        }
        OrbitalNav nav = new OrbitalNav(robot);
        assertTrue(nav.threatOf(fresh) > nav.threatOf(stale));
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
        // At tick 10 the robot stands still; a wave built from tick 10 would put velocity in
        // segment 0, while tick 9's speed of 8 passes all three limits 1, 4 and 6.5 and gives
        // segment 3.
        robot.at(10, 550, 300, 0, 0);
        nav.handle(new TargetFiredEvent(10, enemy, 3.0));

        // waves is read through the class, not the tactic, so the count of 1 holds only if no
        // other wave is in it when this test runs.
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

    @Test
    public void surroundingShadowsTurnAwayFromTheHintedEscapeAndMoveIt() {
        FakeRobot robot = new FakeRobot();
        OrbitalNav nav = new OrbitalNav(robot);
        nav.myPosition = new Point2D.Double(400, 300);
        robot.at(5, 400, 300, 0, 0);
        // Close shadow points to the east and a little south of west surround the robot
        GravityPoint east = new GravityPoint(0, 10), west = new GravityPoint(190, 10);
        east.setA(10);
        west.setA(2);
        VirtualBullet hinted = new VirtualBullet(robot, new Bullet(0, 0, 0, 3, "enemy", "fake", true, 1), 0.51);
        // An earlier tick found the escape to the west (compass 270)
        hinted.recordValue(Math.toRadians(270));
        Hashtable attack = new Hashtable();
        attack.put(hinted, east);
        attack.put(new VirtualBullet(robot, new Bullet(0, 0, 0, 3, "enemy", "fake", true, 2), 0.49), west);

        // After the call the east point has turned to 180 and the west one stays at 190. The
        // expected escape is their sum with lengths 10 and 2, the A values set above, not the 10
        // both points were built with.
        Vector escape = nav.computeEscape(attack);
        assertDirection(180, east.getDirection());
        assertDirection(190, west.getDirection());
        Vector sum = new Vector(180, 10).add(new Vector(190, 2));
        assertDirection(sum.getDirection(), escape.getDirection());
        assertEquals(sum.getDistance(), escape.getDistance(), 1e-6);
    }
}
