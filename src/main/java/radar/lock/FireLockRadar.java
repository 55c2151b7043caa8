/*
 * Drives the radar each tick, either locking onto the current target's predicted position or
 * sweeping across the arc that holds every enemy. act loads the robot's heading, target and time
 * into shared fields, and updateRadar then picks lock or sweep. Both helpers leave their result in
 * radarTurn and sweepDirection. Once a target exists, updateRadar alone hands radarTurn to the
 * robot. computeSweepBounds is used by both the choice and the sweep, and it stores the arc edges
 * that sweepRadar and paint read.
 */
package radar.lock;

import robot.targeting.EnemyTarget;
import robot.targeting.Vector;
import cre.config.Constants;
import app.targeting.Tactic;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import cre.d.gun.DodgeFire;
import app.nav.BulletDodgeNav;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.TreeSet;

import robocode.Rules;

public class FireLockRadar extends Tactic {
    /**
     * Overshoot in degrees, added past the target or a sweep edge so the beam passes beyond it.
     */
    private double angleOffset = 15.0;
    /**
     * Age in ticks after which a target counts as stale; being static, it is shared by every
     * instance of this class and its subclasses.
     */
    protected static long staleLimit = 12;
    protected double radarTurn;
    protected long now;
    protected double robotHeading;
    protected EnemyTarget target;
    /**
     * Either +1 or -1, kept between ticks so a sweep goes on in the same direction until an edge
     * turns it back.
     */
    private int sweepDirection = 1;
    /**
     * Arc edges and width in degrees; null until computeSweepBounds first succeeds, and the edges
     * are cleared again when the arc is 180 degrees or wider.
     */
    private Double sweepLeft;
    private Double sweepRight;
    private Double sweepWidth;

    public FireLockRadar(TargetingRobot robot) {
        super(robot);
        this.setRobot(robot);
    }

    @Override
    public void act() {
        this.robotHeading = TacticManager.toCompassAngle(this.robot.getHeading());
        this.target = this.robot.getState();
        this.now = this.robot.getTime();
        // With no target or no known position, the gun and radar each turn half a circle to
        // search, and no radar turn is computed.
        if ((this.target == null) || (this.target.getPosition() == null)) {
            this.robot.setTurnGunLeftRadians(Math.PI);
            this.robot.setTurnRadarLeftRadians(Math.PI);
            return;
        }
        this.updateRadar();
    }

    protected void updateRadar() {
        if (this.robot.getOthers() > 1) {
            double arcToScan = 360.0;
            if (this.computeSweepBounds()) {
                // For example, a 90-degree arc takes two ticks at 45 degrees per tick, so a heat
                // of 0.6 at a cooling rate of 0.1 (six ticks) makes the radar sweep.
                arcToScan = this.sweepWidth.doubleValue();
            }
            // Sweep while the gun is still too hot to fire before the arc can be scanned, or the target is not fresh
            if (((this.robot.getGunHeat() / Constants.gunCoolingRate) > arcToScan / Rules.RADAR_TURN_RATE) || (this.now - this.target.getTimestamp() > 1)) {
                this.sweepRadar();
                // A target unseen for more than staleLimit ticks is retired only in this branch.
                if (this.now - this.target.getTimestamp() > FireLockRadar.staleLimit) {
                    this.target.setActive(false);
                }
            }
            else {
                this.lockRadarOnTarget();
            }
        }
        else {
            // With one enemy or none, the radar goes straight to lock, which itself falls back to
            // sweeping once the target is stale.
            this.lockRadarOnTarget();
        }
        // A positive radarTurn turns the radar left in degrees; if a helper returned early, the
        // value from an earlier tick is sent again.
        this.robot.setTurnRadarLeft(this.radarTurn);
    }

    protected final void lockRadarOnTarget() {
        if (this.now - this.target.getTimestamp() > FireLockRadar.staleLimit) {
            this.sweepRadar();
            return;
        }
        double expectedDirection = this.robot.getExpectedMovement().getDirection();
        Double gunTurn;
        // No turn is set until the gun has set its turn; radarTurn keeps its previous value.
        if ((gunTurn = this.robot.getGunTurn()) == null) {
            return;
        }
        // Robot heading plus this offset is the radar heading, so subtracting both gives the
        // bearing relative to the radar.
        double radarOffset = TacticManager.toCompassAngle(this.robot.getRadarHeading()) - this.robotHeading;
        // The bearing to the target's predicted position is made relative to the radar and
        // corrected by the expected movement and the gun turn.
        this.radarTurn = TacticManager.normalizeDegrees(TacticManager.angleBetween(this.robot.getPosition(), this.target.getPositionAtTime(this.now)) - this.robotHeading - radarOffset - expectedDirection - gunTurn);
        // For example, a raw turn of 20 gives direction +1 and a final turn of 35, and a raw turn
        // of -20 gives -1 and -35.
        this.sweepDirection = this.radarTurn >= 0.0 ? 1 : -1;
        // Overshoot the target a little so the scan arc keeps covering it
        this.radarTurn = TacticManager.normalizeDegrees(this.radarTurn + this.sweepDirection * this.angleOffset);
    }

    /**
     * Turns at the full rate in sweepDirection, or, when a narrow arc is known, swings back and
     * forth between its edges.
     */
    protected final void sweepRadar() {
        double expectedDirection = this.robot.getExpectedMovement().getDirection();
        Double gunTurn;
        if ((gunTurn = this.robot.getGunTurn()) == null) {
            // Without a gun turn, radarTurn stays as set on an earlier tick.
            return;
        }
        double radarHeading = TacticManager.toCompassAngle(this.robot.getRadarHeading());

        this.radarTurn = Rules.RADAR_TURN_RATE * this.sweepDirection;
        if(this.computeSweepBounds()) {
            // A heading outside the arc on the sweepLeft side sends the radar back at full rate
            // with direction +1, and one outside on the sweepRight side sends it back with -1.
            if(TacticManager.normalizeDegrees(radarHeading - this.sweepLeft.doubleValue()) < 0.0) {
                this.sweepDirection = 1;
                this.radarTurn = Rules.RADAR_TURN_RATE * this.sweepDirection;
            } else if(TacticManager.normalizeDegrees(radarHeading - this.sweepRight.doubleValue()) > 0.0) {
                this.sweepDirection = -1;
                this.radarTurn = Rules.RADAR_TURN_RATE * this.sweepDirection;
            }
            else if(this.sweepDirection == 1) {
                // Inside the arc, the turn aims at the far edge plus the overshoot, less the body
                // and gun turns, capped at the full rate; an edge 30 away with no body turn and a
                // gun turn of 5 gives 30 + 15 - 5 = 40.
                this.radarTurn = Math.min(TacticManager.normalizeDegrees(this.sweepRight.doubleValue() - radarHeading) + this.angleOffset - expectedDirection - gunTurn, Rules.RADAR_TURN_RATE);
            }
            else {
                // Mirror case, with a floor of -45 on the turn toward sweepLeft.
                this.radarTurn = Math.max(TacticManager.normalizeDegrees(this.sweepLeft.doubleValue() - radarHeading) - this.angleOffset - expectedDirection - gunTurn, -Rules.RADAR_TURN_RATE);
            }
        }
    }

    // Finds the widest gap between enemy bearings; the sweep covers the arc outside it
    private boolean computeSweepBounds() {
        int counted = 0;
        // Raw TreeSet of Double bearings sorted ascending; enemies at equal bearings collapse into
        // one entry, while counted still counts each of them.
        TreeSet bearings = new TreeSet();
        for(Object entry: this.robot.getLiveTargets().values()) {
            Point2D.Double predicted = ((EnemyTarget)entry).getPositionAtTime(this.now);
            bearings.add (TacticManager.angleBetween(this.robot.getPosition(), predicted));
            ++counted;
        }

        // If any enemy has no live entry the arc would miss it, and with none there is no arc, so
        // no bounds are computed.
        if(this.robot.getOthers() != counted || counted == 0) {
            // Returning false here leaves the earlier edges untouched.
            return false;
        } 
          
        // A copy of the smallest bearing 360 degrees higher turns the gap that wraps past zero
        // into an ordinary neighbour gap.
        bearings.add ((((Double)bearings.first()).doubleValue()) + 360.0);
        double widestGap = 0.0;
        Double previous = null;
        for(Double bearing: (TreeSet<Double>) bearings) {
            if(previous == null) {
                previous = bearing;
            }
            else if(widestGap < bearing - previous) {
                widestGap = bearing - previous.doubleValue();
                this.sweepLeft = bearing;
                this.sweepRight = previous;
                previous = bearing;
            }
            else {
                previous = bearing;
            }
        }
    
        this.sweepLeft = Double.valueOf(TacticManager.normalizeBearing(this.sweepLeft.doubleValue()));
        this.sweepRight = Double.valueOf(TacticManager.normalizeBearing(this.sweepRight.doubleValue()));
        // A single distinct bearing yields one 360-degree gap, and both edges then take the last
        // bearing iterated.
        if (widestGap == 360.0) {
            this.sweepLeft = previous;
            this.sweepRight = previous;
        }
    
        // For bearings 10, 50 and 100, the set gains 370 and the gaps are 40, 50 and 270;
        // sweepLeft 370 becomes 10, sweepRight is 100, and the width is 90, under 180, so the
        // method returns true.
        this.sweepWidth = Double.valueOf(TacticManager.normalizeBearing(this.sweepRight.doubleValue() - this.sweepLeft.doubleValue()));
        if (this.sweepWidth.doubleValue() < 180.0) {
            return true;
        }
        // An arc of 180 degrees or more is not narrowed, and clearing the edges also stops paint.
        this.sweepLeft = null;
        this.sweepRight = null;
        return false;
    }

    @Override
    public void paint(Graphics2D graphics) {
        // Draws only while paused, after at least five virtual shots, with edges known and two or
        // more enemies; each edge is drawn as an orange ray 1000 long from the robot.
        if(!this.paused || this.stats.getVirtualShots() < 5 || this.sweepLeft == null||this.robot.getOthers() < 2) {
            return;
        }
        Point2D.Double origin = this.robot.getPosition();
        graphics.setStroke(new BasicStroke(0));
        graphics.setColor(Color.ORANGE);
        Point2D.Double rayEnd = new Vector(this.sweepLeft.doubleValue(), 1000.0).project(origin);
        graphics.drawLine(((int)origin.x), ((int)origin.y), ((int)rayEnd.x), ((int)rayEnd.y));
        rayEnd = new Vector(this.sweepRight.doubleValue(), 1000.0).project(origin);
        graphics.drawLine(((int)origin.x), ((int)origin.y), ((int)rayEnd.x), ((int)rayEnd.y));
    }

    @Override
    public final void pause() {
        super.pause();
        // Radar adjustment for gun and body turns is switched off, so both carry the radar.
        this.robot.setAdjustRadarForGunTurn(false);
        this.robot.setAdjustRadarForRobotTurn(false);
    }

    @Override
    public String getName() {
        return "LockFireRadar";
    }

    @Override
    public boolean isApplicable() {
        Tactic current;
        // These are exact class checks, so subclasses of DodgeFire or BulletDodgeNav do not block
        // this radar.
        if((current = TargetingRobot.getGunManager().getCurrent()) != null && current.getClass().equals(DodgeFire.class)) {
            return false;
        }
        if((current = TargetingRobot.getNavManager().getCurrent()) != null && current.getClass().equals(BulletDodgeNav.class)) {
            return false;
        }
        return true;
    }
}
