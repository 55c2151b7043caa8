/*
 * Variant of the lock radar that also uses the target-fired events the robot reports. handle
 * queues each event. At the start of each tick, act drains the whole queue, keeps the last event
 * for the current target in lockedTarget, and then runs the same no-target search or updateRadar.
 * updateRadar weighs that event, gun heat, target age and enemy count to choose between lock and
 * sweep.
 */
package radar.lock;

import cre.config.Constants;
import app.targeting.Observer;
import app.targeting.Tactic;
import app.targeting.TacticManager;
import app.targeting.TargetFiredEvent;
import app.targeting.TargetingRobot;
import cre.d.gun.DodgeFire;
import cre.d.gun.StatisticalFire;
import app.nav.BulletDodgeNav;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TargetLockRadar extends FireLockRadar implements Observer {
    private List pendingTargets;
    private TargetFiredEvent lockedTarget;

    public TargetLockRadar(TargetingRobot robot) {
        super(robot);
        this.setRobot(robot);
    }

    @Override
    public final void setRobot(TargetingRobot robot) {
        super.setRobot(robot);
        // Each call starts an empty queue and registers this object as a listener on the given
        // robot.
        this.pendingTargets = new ArrayList();
        robot.addListener(this);
    }

    @Override
    public final void act() {
        this.robotHeading = TacticManager.toCompassAngle(this.robot.getHeading());
        this.target = this.robot.getState();
        this.now = this.robot.getTime();
        // Cleared each tick, so only an event received since the previous act can count.
        this.lockedTarget = null;
        Iterator pending = this.pendingTargets.iterator();
        while(pending.hasNext()) {
            TargetFiredEvent event;
            // If several queued events match the current target, the last one wins.
            if((event = (TargetFiredEvent)pending.next()).getTarget().equals(this.target)) {
                this.lockedTarget = event;
            }

            // Every event is removed, matched or not, so none carries over to a later tick.
            pending.remove();
        }

        if((this.target == null) || (this.target.getPosition() == null)) {
            this.robot.setTurnGunLeftRadians(Math.PI);
            this.robot.setTurnRadarLeftRadians(Math.PI);
            return;
        }

        this.updateRadar();
    }

    @Override
    protected final void updateRadar() {
        // Locks when at most one enemy remains, or the target is fresh and either gun heat over
        // gunCoolingRate is 8 or less or no fire event for it arrived this tick; otherwise sweeps.
        if(this.robot.getOthers() <= 1 || ((this.now - this.target.getTimestamp() <= 1) && ((this.robot.getGunHeat() / Constants.gunCoolingRate) <= 8.0 || this.lockedTarget == null))) {
            this.lockRadarOnTarget();
        }
        else {
            this.sweepRadar();
            // A target unseen for more than staleLimit ticks is retired only in the sweep branch.
            if(this.now - this.target.getTimestamp() > FireLockRadar.staleLimit) {
                this.target.setActive(false);
            }
        }

        this.robot.setTurnRadarLeft(this.radarTurn);
    }

    /**
     * Draws nothing, replacing the parent's edge rays.
     */
    @Override
    public final void paint(Graphics2D graphics) {
    }

    public final void handle(TargetFiredEvent event) {
        // The event is only queued here and takes effect at the next act.
        this.pendingTargets.add(event);
    }

    @Override
    public final String getName() {
        return "TgtLockRadar";
    }

    @Override
    public final boolean isApplicable() {
        Tactic current;
        // True when the gun is exactly DodgeFire or StatisticalFire, or navigation is exactly
        // BulletDodgeNav; DodgeFire and BulletDodgeNav are the cases in which the parent radar
        // declines.
        if ((current = TargetingRobot.getGunManager().getCurrent()) != null && current.getClass().equals(DodgeFire.class)) {
            return true;
        }
        if ((current = TargetingRobot.getNavManager().getCurrent()) != null && current.getClass().equals(BulletDodgeNav.class)) {
            return true;
        }
        if ((current = TargetingRobot.getGunManager().getCurrent()) != null && current.getClass().equals(StatisticalFire.class)) {
            return true;
        }
        return false;
    }
}
