package app.nav;

import robot.targeting.EnemyTarget;
import robot.targeting.GravityPoint;
import robot.targeting.ShadowWave;
import robot.targeting.Vector;
import cre.config.Constants;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import app.targeting.VirtualBullet;
import cre.targeting.SegmentedSurfer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Corner navigation that also adds an escape force from the enemy waves.
 */
public final class AgwsCornerNav extends OrbitalNav {

    /**
     * The radius that defines "near a corner": a corner counts as crowded and as reached within
     * this distance, and distance scores count whole steps of it.
     */
    private static double range = Math.min(300.0, Constants.fieldWidth / 4.0);
    private Point2D.Double target = null;
    /**
     * Maps each of the four corner points to its current score; lower is better. Keys are fixed in
     * the constructor and only values change afterwards.
     */
    private HashMap pointScores = new HashMap();

    public AgwsCornerNav(TargetingRobot robot) {
        super(robot);
        // The four corners of the field
        pointScores.put(new Point2D.Double(0.0, 0.0), new Integer(0));
        pointScores.put(new Point2D.Double(Constants.fieldWidth, 0.0), new Integer(0));
        pointScores.put(new Point2D.Double(Constants.fieldWidth, Constants.fieldHeight), new Integer(0));
        pointScores.put(new Point2D.Double(0.0, Constants.fieldHeight), new Integer(0));
        setRobot(robot);
    }



    @Override
    protected final void steer() {
        robot.setExpectedMovement(robot.getExpectedMovement());
        selectRadar();
        Point2D.Double closest = null;

        // calculate distance scores
        for (Iterator iterator = pointScores.keySet().iterator(); iterator.hasNext();) {
            Point2D.Double point2D = (Point2D.Double) iterator.next();

            // The distance score is truncated to whole steps of range; with range 200, corners at
            // 350 and 399 both score 1, so nearby corners tie and the first one iterated wins.
            int score = (int) (myPosition.distance(point2D) / range);
            pointScores.put(point2D, score);
        }

        // calculate threat scores
        for (Iterator targets = robot.getLiveTargets().values().iterator(); targets.hasNext();) {
            EnemyTarget enemyTarget = (EnemyTarget) targets.next();

            // targets near a corner raise its score
            for (Iterator iterator = pointScores.keySet().iterator(); iterator.hasNext();) {
                Point2D.Double point2D = (Point2D.Double) iterator.next();

                if (enemyTarget.getPosition().distance(point2D) < range) {
                    // Each enemy within range of a corner adds 2, so one crowded corner loses to
                    // an empty corner up to two range steps farther away.
                    int score = ((Integer) pointScores.get(point2D)).intValue() + 2;
                    pointScores.put(point2D, score);
                }
            }
        }

        // find minimum
        Integer minScore = null;

        for (Iterator iterator = pointScores.keySet().iterator(); iterator.hasNext();) {
            Point2D.Double point2D = (Point2D.Double) iterator.next();

            // Strict less-than keeps the first minimum found; HashMap iteration order then breaks
            // ties, not distance.
            if ((minScore == null) || (((Integer) pointScores.get(point2D)).compareTo(minScore) < 0)) {
                minScore = (Integer) pointScores.get(point2D);
                closest = point2D;
            }
        }

        this.target = closest;
        if (target != null) {
            for (Iterator iterator = robot.getLiveTargets().values().iterator();
                 iterator.hasNext();) {
                EnemyTarget e = (EnemyTarget) iterator.next();
                if (e.getPosition().distance(target) < range) {
                    break;
                }
            }
        }
        // Angles are recorded and stale waves pruned before forces are summed, so only current
        // waves push the robot.
        recordAngles();
        pruneWaves();
        decayWallMass();

        // compute force of this wave
        Hashtable values = new Hashtable();

        for (Iterator i = waves.iterator(); i.hasNext();) {
            ShadowWave wave = (ShadowWave) i.next();

            for (Iterator iterator = wave.getSnapshots().iterator(); iterator.hasNext();) {
                VirtualBullet bullet = (VirtualBullet) iterator.next();

                Vector vWaveForce = wave.shadowRay(bullet);
                double dbldamage = TacticManager.bulletDamage(wave.getPower());

                // increase force of escapIndeces near waves of greater severity and higher priority
                double smoothedWaveImportance = Constants.gunCoolingRate * threatOf(wave.getEnemy())
                                                * wave.shadowFactor(now + lookahead);

                // Bullet damage is scaled by enemy weight and by how much of the wave is still
                // unshadowed at now + lookahead, so weak or mostly blocked waves push less.
                dbldamage *= smoothedWaveImportance;

                // add force of this wave ray
                GravityPoint gp = new GravityPoint(
                        TacticManager.toCompassAngle(
                                Math.toDegrees(vWaveForce.getDirection())),
                        vWaveForce.getDistance());

                // Force falls off with distance through the gravity rule, scaled by the weighted
                // damage.
                gp.setA(dbldamage * GravityPoint.gravityFor(vWaveForce.getDistance()));
                // Keyed by bullet, so a bullet seen in two snapshots keeps only the last force
                // put.
                values.put(bullet, gp);
            }
        }

        Vector vMovement;

        try {
            // Throws NavigationException when a threat near the chosen corner is closer to it than
            // this robot; the catch then moves on the escape vector alone.
            Vector vPursuit = CornerNav.computeHeadingTarget(robot, target);

            // Caps the pursuit length at maxPursuitDistance so a far corner cannot dominate the added
            // forces.
            vPursuit.setDistance(Math.min(Constants.maxPursuitDistance, vPursuit.getDistance()));
            robot.setPursuitVector(vPursuit);

            totalForce = computeEscape(values);

            vMovement = new Vector(vPursuit);

            robot.setNavigationVector(vMovement);
            totalForce.add(wallForce());
            // The evasion vector is published after the wall force but before enemy and center
            // forces are added.
            robot.setEvasionVector(totalForce);
            totalForce.add(enemyForce());
            totalForce.add(centerForce());
            vMovement.add(totalForce);
        } catch (NavigationException e) {
            Vector vPursuit = e.getVector();

            robot.setPursuitVector(vPursuit);

            vMovement = new Vector(vPursuit);

            robot.setNavigationVector(vMovement);
            // On escape no wave, wall or enemy force applies; movement follows the escape vector
            // only.
            totalForce = new Vector();
        }

        movement = SegmentedSurfer.chooseMovement(myHeading, vMovement, totalForce, forceVectors);

        double angle = TacticManager.normalizeDegrees(movement.getDirection() - myHeading);
        double turnLeft = TacticManager.clampAbs(angle, TacticManager.getMaxTurnRate(
                robot.getVelocity()));


        robot.setExpectedMovement(new Vector(turnLeft, movement.getDistance()));
        // Travel distance comes from the combined vector, while its sign follows the chosen
        // movement so the robot may back up instead of turning around.
        robot.setAhead(Math.abs(vMovement.getDistance()) * Math.signum(movement.getDistance()));
        robot.setMaxVelocity(Math.abs(movement.getDistance()));
        robot.setTurnLeft(turnLeft);
    }


    /**
     * Paints this navigation strategy for analysis.
     *
     * @param g the graphics to the screen
     */
    @Override
    public final void paint(Graphics2D g) {
        super.paint(g);
        // Drawing happens only while paused and once steer has chosen a corner.
        if (!paused || target == null)
            return;
        g.setColor(Color.PINK);
        g.drawOval((int) (target.x - range), (int) (target.y - range),
                (int) (range * 2),
                (int) (range * 2));
    }


    @Override
    public final void pause() {
        super.pause();
        selectRadar();
    }

    @Override
    public final String getName() {
        return "CapCornAGWSNav";
    }


    /**
     * Determines if this strategy is applicable from the number of opponents,
     * the damage rate and the damage taken from the current target.
     *
     * @return <code>true</code> if this strategy can be used
     */
    @Override
    public final boolean isApplicable() {
        EnemyTarget target = robot.getState();
        int nOthers = robot.getOthers();

        // Applies only with at least minCornerOpponents opponents, and always once there are
        // meleeOpponents or more, whatever the damage taken.
        if (nOthers < Constants.minCornerOpponents)
            return false;
        if (nOthers >= Constants.meleeOpponents)
            return true;
        if (getDamageRate() > 1.0)
            return false;

        if ((target != null) && (getDamageTakenRate(target.getName()) > Constants.maxDamageTakenRate))
            return false;

        // this navigator can be applied
        return true;
    }
}
