package app.targeting;

import cre.config.Constants;
import robocode.ScannedRobotEvent;
import robot.targeting.EnemyTarget;

/**
 * A TargetingRobot outside the engine, on an 800 by 600 field: the test sets what the engine would
 * report, and the last movement orders are kept.
 */
public class FakeRobot extends TargetingRobot {
    public double x, y, heading, velocity, energy = 100;
    public long time;
    public int others = 1;
    public double ahead, turnLeft, maxVelocity;

    public FakeRobot() {
        // Constants are static, so each FakeRobot resets them for every test. fieldDiagonal 1000
        // is hypot(800, 600).
        out = System.out;
        Constants.fieldWidth = 800;
        Constants.fieldHeight = 600;
        Constants.robotWidth = 36;
        Constants.fieldDiagonal = 1000;
        Constants.centerRange = 200;
        // Made only when not already set.
        if (radarManager == null)
            radarManager = new TacticManager(this, null);
    }

    /** Moves to the given place at the given tick and records it, as the main loop does. */
    public void at(long time, double x, double y, double heading, double velocity) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.velocity = velocity;
        // Fields are set before record, which reads them through the getters.
        getPositionLog().record(this);
    }

    /** Scans an enemy at the given absolute compass bearing and distance. */
    public EnemyTarget scan(String name, double bearing, double distance, double heading, double speed) {
        // ScannedRobotEvent takes a bearing relative to our heading, hence minus this.heading; the
        // enemy's energy is always 100.
        ScannedRobotEvent event = new ScannedRobotEvent(name, 100, Math.toRadians(bearing - this.heading), distance,
                Math.toRadians(heading), speed, false);
        // Stamped with the current tick, so the target takes the time of the scan.
        event.setTime(time);
        onScannedRobot(event);
        return (EnemyTarget) getTargets().get(name);
    }

    public String getName() { return "fake"; }
    public long getTime() { return time; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getHeading() { return heading; }
    public double getHeadingRadians() { return Math.toRadians(heading); }
    public double getVelocity() { return velocity; }
    public double getEnergy() { return energy; }
    public int getOthers() { return others; }
    /**
     * Nothing is ever left to turn or travel, as if each order had finished.
     */
    public double getTurnRemaining() { return 0; }
    public double getDistanceRemaining() { return 0; }
    public void setAhead(double distance) { ahead = distance; }
    public void setTurnLeft(double degrees) { turnLeft = degrees; }
    public void setMaxVelocity(double velocity) { maxVelocity = velocity; }
    public void setTurnRadarLeft(double degrees) { }
}
