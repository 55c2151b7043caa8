package robot.targeting;

import java.awt.geom.Point2D;

public interface TargetInfo
{
    public String getName();

    public long getTime();

    public Point2D.Double getPosition();

    /**
     * Implementations decide what this returns; EnemyTarget returns its speed here.
     */
    public double getHeadingRadians2();

    public double getPositionAt(long time);

    /**
     * Returns a tick count in EnemyTarget, not a length.
     */
    public long getDistance();

    public double getEnergy();

    public double getVelocity2();

    public double getPredicted();

    public Point2D.Double getPredictedAt(long time);

    public Point2D.Double getLastPosition();

    public void setLastPosition(Point2D.Double value);

    public Point2D.Double getPositionAtTime(long time);
}
