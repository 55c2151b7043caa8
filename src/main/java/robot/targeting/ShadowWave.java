package robot.targeting;

import cre.config.Constants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.targeting.TargetingRobot;
import app.targeting.VirtualBullet;

/**
 *
 * Wave fired by an enemy that also keeps the bullet shadow snapshots cast on
 * it and draws them.
 * 
 *
 */

public final class ShadowWave extends Wave {

    /**
     * The enemy this wave belongs to.
     */
    private EnemyTarget enemy;
    private List snapshots;

    public ShadowWave(final Point2D.Double origin, final EnemyTarget enemy, final TargetingRobot robot,
            final double power, final long fireTime) {

        super(origin, robot, power, fireTime);
        // Kept as the owning enemy of this wave.
        this.enemy = enemy;

        this.snapshots = new ArrayList();
    }

    // This shall draw bullet shadows.
    @Override
    public final void drawWithOffset(final Graphics2D g, final long tick, final double range) {

        super.drawWithOffset(g, tick, range);

        // Thinnest stroke
        g.setStroke(new BasicStroke(0F));

        // The shadows grow stronger as the wave's arrival draws near.
        double base = shadowFactor(tick);

        for (Iterator i = this.snapshots.iterator(); i.hasNext();) {

            VirtualBullet v = (VirtualBullet) i.next();
            
            // Alpha runs from 10% at shadow factor 0 up to 100% at factor 1. For example, 0.5
            // gives (int)(255 * 0.55) = 140. Snapshots that carry a value are drawn in pink
            // instead of white.
            Color color = new Color(255, 255, 255, (int) (255 *(0.10 + base * 0.90)));
            if (v.getValue() != null) {
                 color = new Color(255, 175, 175, (int) (255 *(0.10 + base * 0.90)));
            }
            g.setColor(color);

            // Draws the bullet's heading line out to 100 ticks of wave travel.
            Vector p = new Vector(v.getBullet().getHeadingRadians(), 100 * this.speed, false);
            Point2D.Double line = p.project(this.position);
            g.drawLine((int) this.position.x, (int) this.position.y, (int) line.x, (int) line.y);

            // Draw a segment to this snapshot's leg projected to the target.
            p = shadowRay(v);
            // The end point is the distance the wave has covered from its fire time up to its
            // arrival.
            Vector travelled = new Vector(v.getBullet().getHeadingRadians(), (arrivalTimeAt(tick)
                    - this.fireTime)
                    * this.speed, false);
            Point2D.Double endPoint = travelled.project(this.position);
            Point2D.Double realEndPoint = p.project(endPoint);
            g.drawLine((int) endPoint.x, (int) endPoint.y, (int) realEndPoint.x, (int) realEndPoint.y);
        }
    }

    /**
     * Strength of the shadows at the given tick. It is zero once the wave has
     * arrived and fades with the time still left until arrival.
     * 
     * @param now
     *            current tick
     * @return the shadow strength between 0 and 1.
     */
    public final double shadowFactor(final long now) {

        // Note this is the arrival time at the target's predicted position
        // at an instant in time.
        long age = arrivalTimeAt(now) - now;

        if (age < 0) {
            return 0;
        }
        return Math.max(0, 1 - age * Constants.DECAY_RATE);
    }

    /**
     * Vector from the snapshot bullet's line to the predicted target position.
     * <p>
     * If the snapshot carries a value, that value is the vector's direction,
     * else the vector is perpendicular to the bullet's heading on the
     * target's side.
     * </p>
     * 
     * @param snapshot
     *            current Shadow Bullet.
     * @return a vector as long as the target's distance from the bullet's line
     */
    public final Vector shadowRay(final VirtualBullet snapshot) {

        // In order to find the projected leg from the origin, I need...
        Vector leg = new Vector(snapshot.getBullet().getHeadingRadians(), this.speed, false);
        Point2D.Double endPoint = leg.project(this.position);

        Line2D.Double line = new Line2D.Double(this.position, endPoint);

        // The distance from that line to the target.
        double realDistance = line.ptLineDist(this.predictor.getPosition());

        if (snapshot.getValue() != null) {
            return new Vector(snapshot.getValue().doubleValue(), realDistance, false);
        } else {
            // relativeCCW returns -1, 0 or 1, so the ray is turned a quarter turn toward the
            // target's side. A target on the line gives the bullet's own heading.
            double direction = leg.getDirection() + line.relativeCCW(this.predictor.getPosition()) * Math.PI / 2;

            return new Vector(direction, realDistance, false);
        }
    }

    public final EnemyTarget getEnemy() {
        return this.enemy;
    }

    /**
     * Heading of the first virtual bullet mirrored about the bearing from the origin to the
     * target, in compass radians.
     */
    public final double getMirroredAngle() {
        VirtualBullet first = (VirtualBullet) this.snapshots.get(0);
        return 2 * getAbsoluteBearing() - first.getBullet().getHeadingRadians();
    }

    public final List getSnapshots() {
        return this.snapshots;
    }

    /**
     * Finds the snapshot with the greatest weight.
     * 
     * @return the heaviest snapshot.
     */

    public final VirtualBullet heaviestSnapshot() {
        VirtualBullet f = null;
        double weight = 0;
        VirtualBullet v;
        for (Iterator i = this.snapshots.iterator(); i.hasNext();) {
            v = (VirtualBullet) i.next();
            if (v.getWeight() > weight) {
                f = v;
                weight = v.getWeight();
            }
        }
        return f;
    }
}
