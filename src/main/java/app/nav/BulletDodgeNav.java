/*
 * Dodges the current target's fire while orbiting it. Fire events reach handle through the
 * listener registration in setRobot and wait in a list until the next steer. Each steer turns the
 * last event for the current target into a choice: reverse the orbit or stand still. It then
 * builds an orbit point around the target's predicted position, adds wall and enemy forces, and
 * sends turn, distance and speed to the robot.
 */
package app.nav;

import robot.targeting.EnemyTarget;
import robot.targeting.Vector;
import cre.config.Constants;
import cre.config.Defaults;
import app.targeting.Observer;
import app.targeting.TacticManager;
import app.targeting.TargetFiredEvent;
import app.targeting.TargetingRobot;
import radar.lock.TargetLockRadar;
import cre.targeting.SegmentedSurfer;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import robocode.Rules;

/**
 * Orbits the current target and reverses or stops when the target fires at
 * this robot.
 */
public class BulletDodgeNav extends Nav implements Observer {

    /**
     * Fire events queued by handle; steer empties this list on every call, so it holds at most one
     * tick of events.
     */
    private List bullets;
    /**
     * Number of steer calls without a matching fire event after which a stop-dodge is released.
     */
    private static int maxIdleTicks = 11;
    private int idleTicks = 0;
    /**
     * While true, steer keeps the robot still (ahead 0) instead of driving along the orbit.
     */
    private boolean dodging;

    public BulletDodgeNav(TargetingRobot robot) {
        super(robot);
        dodging = false;
        setRobot(robot);
    }

    /**
     * Each call replaces the event list and registers this object as a listener again, so any
     * queued events are dropped.
     */
    @Override
    public final void setRobot(TargetingRobot robot) {
        super.setRobot(robot);
        bullets = new ArrayList();
        robot.addListener(this);
    }


    @Override
    protected final void steer() {
        selectRadar();
        Vector vMovement = new Vector(myHeading, 0);
        EnemyTarget target = robot.getState();
        idleTicks++;
        boolean changed = false;

        // screen bullets
        TargetFiredEvent event = null;

        // Every queued event is removed, whichever target it is for. Only the last one matching
        // the current target is kept, so fire from other opponents never triggers a dodge.
        for (Iterator i = bullets.iterator(); i.hasNext();) {
            TargetFiredEvent e = (TargetFiredEvent) i.next();

            if (e.getTarget().equals(target))
                event = e;

            i.remove();
        }

        if (event != null) {
            idleTicks = 0;
            // At a speed of 7 or more the robot dodges by stopping. Slower, it reverses the orbit
            // instead and marks the tick as changed, so the force check below cannot reverse it
            // back.
            dodging = Math.abs(robot.getVelocity()) >= 7;
            if (!dodging) {
                orbitDirection = -orbitDirection;
                changed = true;
                log.debug("Reversing direction to dodge bullet");
            }
            else
                log.debug("Stopping to dodge bullet");
        }
        else if (idleTicks >= maxIdleTicks)
            dodging = false;

        // Without a current target, vMovement stays a zero-length vector along the current
        // heading.
        if (target != null) {
            // Orbits the target's predicted position five ticks ahead rather than where it is now.
            Point2D.Double futurePosition = robot.getState().getPredictedAt(robot.
                    getTime() + 5);
            Vector vCurrentTarget = Vector.betweenDegrees(myPosition, futurePosition);

            double targetAngle = vCurrentTarget.getDirection()
                                 + Constants.orbitAngle * orbitDirection;
            double targetDistance = vCurrentTarget.getDistance();
            // The orbit radius scales with the current distance by preferredDistance percent and
            // never falls below maxTurnRate.
            double travelDistance = Math.max(Constants.maxTurnRate,
                    targetDistance * Constants.preferredDistance / 100);
            Vector vFromEnemy = new Vector(targetAngle, travelDistance);
            // The goal point lies at targetAngle and travelDistance from the target's predicted
            // position, offset from the line to the target by orbitAngle on the orbit side.
            Point2D.Double vEnemy2GoalCorner = vFromEnemy.project(futurePosition);
            vMovement = Vector.betweenDegrees(myPosition, vEnemy2GoalCorner);
            vMovement.setDistance(Math.min(Constants.maxPursuitDistance, vMovement.getDistance()));
        }

        robot.setPursuitVector(vMovement);
        Vector vNavigation = new Vector(vMovement);
        robot.setNavigationVector(vNavigation);
        totalForce = wallForce();
        robot.setEvasionVector(totalForce);
        totalForce.add(enemyForce());
        vNavigation.add(totalForce);
        // Reverses the orbit when walls and enemies push harder than the orbit and more than
        // reverseAngle away from it, unless the orbit already reversed this tick.
        if ((totalForce.getDistance() > vMovement.getDistance())
            && (Math.abs(TacticManager.normalizeDegrees(totalForce.getDirection() -
                vMovement.getDirection())) > Constants.reverseAngle) && !changed) {
            log.debug("changing orbitingDirection");
            orbitDirection = -orbitDirection;
        }

        // Smart turn works from the navigation vector stored on the robot, and its distance is
        // then scaled by Rules.MAX_VELOCITY.
        movement = SegmentedSurfer.applySmartTurn(TacticManager.toCompassAngle(robot.getHeading()), robot.getNavigationVector(), new Defaults());
        movement.setDistance(movement.getDistance() * Rules.MAX_VELOCITY);

        double angle = TacticManager.normalizeDegrees(movement.getDirection() - myHeading);
        double turnLeft = TacticManager.clampAbs(angle, TacticManager.getMaxTurnRate(
                robot.getVelocity()));

        robot.setExpectedMovement(new Vector(turnLeft, movement.getDistance()));

        // A dodge stop sets no max velocity, so the previous limit stays in force.
        if (dodging)
            robot.setAhead(0.0);
        else {
            robot.setAhead(Math.abs(vNavigation.getDistance()) * Math.signum(movement.getDistance()));
            robot.setMaxVelocity(Math.min(Rules.MAX_VELOCITY, Math.abs(movement.getDistance())));
        }
        robot.setTurnLeft(turnLeft);
    }


    public final void handle(TargetFiredEvent event) {
        bullets.add(event);
    }


    @Override
    public final void pause() {
        super.pause();
        selectRadar();
    }


    @Override
    public final String getName() {
        return "DgeBltNav";
    }


    /**
     * Determines if this strategy is applicable from the number of live
     * targets, whether the current target predicts our movement and is close, the damage
     * rate and the damage taken from the current target.
     *
     * @return <code>true</code> if this strategy can be used
     */
    @Override
    public final boolean isApplicable() {
        EnemyTarget target = robot.getState();
        // Counts live targets, not robot.getOthers().
        int nOthers = robot.getLiveTargets().values().size();

        // A movement predictor beyond twice maxTurnRate makes the strategy inapplicable; with no
        // current target those checks are skipped.
        if (nOthers > Constants.maxDodgeOpponents)
            return false;
        if (target != null) {
            if (!target.isMovementPredictor())
                return false;
            else if (target.getPosition().distance(myPosition) > Constants.maxTurnRate * 2.0)
                return false;
        }

        if (getDamageRate() > 1.0)
            return false;

        if ((target != null) && (getDamageTakenRate(target.getName()) > Constants.maxDamageTakenRate))
            return false;

        // this navigator can be applied
        return true;
    }

    /**
     * Switches the radar to TargetLockRadar unless it is already active. A null current radar
     * tactic leaves it unchanged.
     */
    private void selectRadar() {
        TacticManager r = robot.getRadarManager();

        if ((r.getCurrent() != null)
            && !r.getCurrent().getClass().equals(TargetLockRadar.class))
            r.selectTactic(TargetLockRadar.class);
    }

}
