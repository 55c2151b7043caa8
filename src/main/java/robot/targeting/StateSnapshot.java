/*
 * Records the robot's own state at most once per tick into a table of copies keyed by tick, then
 * answers questions about past ticks, such as average speed and time since it last stood still,
 * falling back to the nearest earlier tick when one was not recorded. predictPosition extrapolates
 * from the latest record and needs a profile vector set first.
 */
package robot.targeting;

import java.awt.geom.Point2D;
import java.util.Hashtable;

import robocode.AdvancedRobot;
import app.targeting.TacticManager;
import cre.targeting.SegmentedSurfer;

/**
 * Retains a snapshot of the robot's state
 * 
 *
 */
public final class StateSnapshot implements Cloneable {

    private long time;
    private double heading;
    private double headingRadians;
    private double energy;
    private double velocity;
    private Point2D.Double position;
    private Point2D.Double predictedPosition;
    private Vector profile;
    /**
     * Keyed by the boxed Long tick; each value is a shallow clone, so every copy shares this same
     * table.
     */
    private Hashtable history = new Hashtable();

    /**
     * 
     * Record a history snapshot of game information
     * 
     * @param robot
     */

    public final void record(final AdvancedRobot robot) {
        String robotName = robot.getName();

        // Records at most once per tick; a time of 0 lets the first call through even at tick 0.
        if (this.time == 0 || robot.getTime() > this.time) {
            this.time = robot.getTime();
            this.heading = robot.getHeading();
            this.headingRadians = robot.getHeadingRadians();
            this.energy = robot.getEnergy();
            this.velocity = robot.getVelocity();
            // Creating a new Point2D each time keeps earlier clones from seeing later positions.
            this.position = new Point2D.Double(robot.getX(), robot.getY());

            StateSnapshot shot = (StateSnapshot) clone();
            this.history.put(this.time, shot);
        }
    }

    public final Object clone() {
        Object snapshot = null;
        try {
            snapshot = super.clone();
        } catch (CloneNotSupportedException exec) {
            exec.printStackTrace();
        }
        return snapshot;
    }

    public final StateSnapshot snapshotAt(final long time) {
        StateSnapshot s = (StateSnapshot) this.history.get(time);
        if (s == null) {

            // Walks back one tick at a time; once i drops below 0 with nothing found, the loop
            // ends and null is returned. For example, with records at ticks 5 and 9, asking for 8
            // returns the tick-5 copy.
            for (long i = time - 1; (s = (StateSnapshot) this.history.get(i)) == null
                    && i >= 0; i--) {
                // Still looking for the snapshot
            }
        }
        return s;
    }

    public final double averageVelocity(final long startTime, final long endTime) {
        double velAve = 0;
        StateSnapshot s;
        try {
            for (long i = startTime; i < endTime; i++) {
                s = snapshotAt(i);
                velAve += s.velocity;
            }
        } catch (NullPointerException ne) {
            // No earlier snapshot exists; stop summing
        }
        // Divides by the full span even when summing stopped early, and needs endTime > startTime.
        // Example: ticks 10 to 13 with speeds 8, 8, 6 and 6 give 28 / 4 = 7.
        velAve = velAve / (endTime - startTime);
        return velAve;
    }

    public final double averageAbsVelocity(final long startTime, final long endTime) {
        double velAveAbs = 0;
        StateSnapshot s;
        try {
            for (long i = startTime; i < endTime; i++) {
                s = snapshotAt(i);
                velAveAbs += Math.abs(s.velocity);
            }
        } catch (NullPointerException ne) {
            // No earlier snapshot exists; stop summing
        }
        velAveAbs = velAveAbs / (endTime - startTime);
        return velAveAbs;
    }

    public final long ticksSinceStopped() {
        long ticks = this.time;
        try {
            StateSnapshot s;
            // Ticks with no record take the last recorded speed before them, through snapshotAt,
            // and the first zero found going backward sets the count: last stopped at 42 with time
            // 50 yields 8. Going back past every record returns the full time.
            for (long i = this.time; i >= 0; i--) {
                s = snapshotAt(i);
                if (s.velocity == 0) {
                    ticks = this.time - i;
                    break;
                }
            }
        } catch (NullPointerException ne) {
            // No earlier snapshot exists
            ticks = this.time;
        }
        return ticks;
    }

    public final long getTime() {
        return time;
    }
    public final double getHeading() {
        return TacticManager.toCompassAngle(this.heading);
    }
    public final double getEnergy() {
        return this.energy;
    }

    public final Point2D.Double getPosition() {
        return position;
    }

    public final Point2D.Double getPredictedPosition() {
        return predictedPosition;
    }

    public final void setPredictedPosition(final Point2D.Double predictedPosition) {
        this.predictedPosition = predictedPosition;
    }

    public final void setProfile(final Vector profile) {
        this.profile = profile;
    }

    public final Point2D.Double predictPosition(final long time) {
        long t = time - this.time;
        // A profile direction of 0 means straight-line motion; any other value is taken as an
        // angular velocity in degrees and converted to radians for the arc prediction.
        if (this.profile.getDirection() == 0) {
            return SegmentedSurfer.predictLinearPosition(t, this.position, TacticManager
                    .toMathRadians(this.headingRadians), this.velocity);
        }
        return SegmentedSurfer.predictArcPosition(t, this.position, TacticManager
                .toMathRadians(this.headingRadians), this.velocity, Math
                .toRadians(this.profile.getDirection()));
    }
}
