/*
 * Contract for reading a tracked robot's state: its name, scan tick, position, speed, energy and
 * heading in two conventions, plus positions predicted or recorded for other ticks and an aim
 * point that can be set.
 */
package robot.targeting;

import java.awt.geom.Point2D;

public interface TargetInfo
{
    public String getName();

    public long getTime();

    public Point2D.Double getPosition();

    /**
     * Speed, negative when backing up.
     */
    public double getVelocity();

    public double getAverageVelocity(long time);

    public long getTicksSinceStopped();

    public double getEnergy();

    public double getHeadingRadians();

    /**
     * Heading in math radians, counter-clockwise from east.
     */
    public double getMovementHeading();

    public Point2D.Double getPredictedAt(long time);

    public Point2D.Double getAimPoint();

    public void setAimPoint(Point2D.Double value);

    public Point2D.Double getPositionAtTime(long time);
}
