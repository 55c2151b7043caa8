package app.nav;

import robot.targeting.EnemyTarget;
import robot.targeting.Vector;
import cre.config.Constants;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import radar.lock.FireLockRadar;
import cre.targeting.SegmentedSurfer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Navigates toward the nearest corner that is least crowded by opponents.
 */
public final class CornerNav extends Nav {

    /**
     * The radius that defines "near a corner"; it scores distance, marks crowding and decides when
     * the corner is reached.
     */
    private static double range = Math.min(300.0, Constants.fieldWidth / 4.0);
    private Point2D.Double target;
    /**
     * Corner scores, lower is better, keyed by the four corner points.
     */
    private HashMap pointScores = new HashMap();

    public CornerNav(TargetingRobot robot) {
        super(robot);
        pointScores.put(new Point2D.Double(0.0, 0.0), new Integer(0));
        pointScores.put(new Point2D.Double(Constants.fieldWidth, 0.0), new Integer(0));
        pointScores.put(new Point2D.Double(Constants.fieldWidth, Constants.fieldHeight), new Integer(0));
        pointScores.put(new Point2D.Double(0.0, Constants.fieldHeight), new Integer(0));
    }

    @Override
    protected final void steer() {
        selectRadar();
        Point2D.Double closest = null;

        // calculate distance scores
        for (Iterator iterator = pointScores.keySet().iterator(); iterator.hasNext();) {
            Point2D.Double point2D = (Point2D.Double) iterator.next();

            // Distance is scored in whole steps of range, so corners within the same step tie and
            // iteration order picks one.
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
                    // Each nearby enemy adds only 1, so one crowded corner still wins over an
                    // empty corner more than one range step farther away.
                    int score = ((Integer) pointScores.get(point2D)).intValue() + 1;
                    pointScores.put(point2D, score);
                }
            }
        }

        // find minimum
        Integer minScore = null;

        for (Iterator iterator = pointScores.keySet().iterator(); iterator.hasNext();) {
            Point2D.Double point2D = (Point2D.Double) iterator.next();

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

        Vector vMovement;

        try {
            Vector vPursuit = CornerNav.computeHeadingTarget(robot, target);

            vPursuit.setDistance(Math.min(Constants.maxPursuitDistance, vPursuit.getDistance()));
            robot.setPursuitVector(vPursuit);
            vMovement = new Vector(vPursuit);
            robot.setNavigationVector(vMovement);
            totalForce = wallForce();
            robot.setEvasionVector(totalForce);
            totalForce.add(enemyForce());
            totalForce.add(centerForce());
            vMovement.add(totalForce);
        } catch (NavigationException e) {
            Vector vPursuit = e.getVector();

            robot.setPursuitVector(vPursuit);
            vMovement = new Vector(vPursuit);
            robot.setNavigationVector(vMovement);
            totalForce = new Vector();
        }

        // Movement is picked from the pursuit vector and the summed forces; turn and speed below
        // derive from it.
        movement = SegmentedSurfer.chooseMovement(myHeading, vMovement, totalForce, forceVectors);

        double angle = TacticManager.normalizeDegrees(movement.getDirection() - myHeading);
        double turnLeft = TacticManager.clampAbs(angle, TacticManager.getMaxTurnRate(
                robot.getVelocity()));


        robot.setExpectedMovement(new Vector(turnLeft, movement.getDistance()));
        robot.setAhead(Math.abs(vMovement.getDistance()) * Math.signum(movement.getDistance()));
        robot.setMaxVelocity(Math.abs(movement.getDistance()));
        robot.setTurnLeft(turnLeft);
    }


    /**
     * Computes the heading vector that leads the robot toward the corner at the
     * given position, along the nearer wall when still far from it.
     *
     * @param robot  the robot to steer
     * @param target the corner to move to
     * @return the heading vector toward the corner
     * @throws NavigationException with an escape vector when a threat near the
     *                             corner is closer to it than the robot
     */
    protected static Vector computeHeadingTarget(TargetingRobot robot, Point2D.Double target) {
        Vector vHeadingTarget = null;
        double heading = robot.getPositionLog().getHeading();
        Point2D.Double position = robot.getPositionLog().getPosition();
        Vector vMovement = robot.getNavigationVector();
        double distanceToThreat = Constants.fieldHeight;

        for (Iterator i = robot.getLiveTargets().values().iterator(); i.hasNext();) {
            EnemyTarget potentialThreat = (EnemyTarget) i.next();

            // Only enemies within range of the corner are threats; the one nearest this robot
            // becomes the current target as a side effect.
            if (potentialThreat.getPosition().distance(target) < range) {
                if (potentialThreat.getPosition().distance(position) < distanceToThreat) {
                    robot.setState(potentialThreat);
                    distanceToThreat = potentialThreat.getPosition().distance(position);
                }
            }
        }

        // check if threat is too close to go to target
        if (distanceToThreat < Constants.fieldHeight) {
            // Escapes only when that threat is closer to the corner than this robot; otherwise the
            // robot keeps heading there.
            if (robot.getState().getPosition().distance(target) < position.distance(target)) {
                throw new NavigationException(EscapeRoute.fromThreat(
                        robot.getPositionLog(), robot.getState()));
            }
        }

        // Without an earlier navigation vector the robot holds its heading with length 8;
        // otherwise it keeps the last direction with length range.
        vHeadingTarget = new Vector(heading, 8);
        if (vMovement != null)
            vHeadingTarget = new Vector(vMovement.getDirection(), range);

        if (position.distance(target) > range) {
            double x = 0, y = 0;

            // Picks the field edge nearer the target on each axis: x becomes fieldWidth when the
            // target is in the right half, else 0.
            if (Math.abs(target.getX() - Constants.fieldWidth) < target.getX()) {
                x = Constants.fieldWidth;
            }

            if (Math.abs(target.getY() - Constants.fieldHeight) < target.getY()) {
                y = Constants.fieldHeight;
            }

            // find closer of y offset or x offset corner
            Point2D.Double actualCorner = (Point2D.Double) target.clone();

            // Heads for the wall point on the axis where the robot is already closer, so it moves
            // along that wall before reaching the corner.
            if (Math.abs(x - position.x) < Math.abs(y - position.y)) {
                actualCorner.x = x;
            }
            else {
                actualCorner.y = y;
            }

            // Only farther than range from the corner is the heading replaced; within range the
            // previous direction is kept.
            vHeadingTarget = new Vector(Vector.betweenDegrees(position, actualCorner).getDirection(), range);
        }

        return vHeadingTarget;
    }


    /**
     * Paints this navigation strategy for analysis.
     *
     * @param g the graphics to the screen
     */
    @Override
    public final void paint(Graphics2D g) {
        super.paint(g);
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
        return "CapCornerNav";
    }


    /**
     * Determines if this strategy is applicable from the number of live
     * targets, the damage rate and the damage taken from the current target.
     *
     * @return <code>true</code> if this strategy can be used
     */
    @Override
    public final boolean isApplicable() {
        EnemyTarget target = robot.getState();
        int nOthers = robot.getLiveTargets().values().size();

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

    private void selectRadar() {
        TacticManager r = robot.getRadarManager();

        // Switches the radar tactic to FireLockRadar unless already active; a null current
        // tactic leaves it unchanged.
        if ((r.getCurrent() != null) &&
            !r.getCurrent().getClass().equals(FireLockRadar.class)) {
            r.selectTactic(FireLockRadar.class);
        }
    }

}
