/*
 * Aims and fires at the robot's current target and scores each real shot with a shadow bullet and
 * a wave. On each tick act refreshes our position, the target and the accuracy logs.
 * computeFirePower then chooses a power and searches tick by tick for the first moment a bullet
 * could reach the target's predicted position, storing that direction in aim. fire turns the gun
 * toward aim and shoots only when the gun is lined up. onBulletFired settles arrived waves and
 * queues a new wave for the bullet just fired.
 */
package cre.d.gun;

import robot.targeting.EnemyTarget;
import robot.targeting.FactorWeight;
import robot.targeting.Vector;
import robot.targeting.Wave;
import cre.config.Constants;
import app.targeting.VirtualBullet;
import app.targeting.Tactic;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import cre.targeting.SegmentedSurfer;
import cre.targeting.Target;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import robocode.Bullet;
import robocode.Rules;

public class AbstractFire extends Tactic
{
    protected Point2D.Double myPosition;
    protected Target target;  // the target we are firing at
    /**
     * Shooting direction, set by computeFirePower and read by fire, where it is compared with the
     * gun heading in compass degrees; it stays null until the first solution is found.
     */
    protected Vector aim;
    /**
     * Zero means hold fire: computeFirePower skips the aim search, and fire returns null.
     */
    protected double firePower;
    protected double gunTurn;
    protected double gunTurnStep;

    private long lastTime;
    private TreeSet waves;
    /**
     * Keyed by target name; each recordStats call appends one value per active target, the damage
     * rate to hitLog and the hit-rate factor to powerLog.
     */
    private Hashtable hitLog, powerLog;
    /**
     * Static, so every instance and subclass adds to one table keyed by the real Bullet, and paint
     * draws all of them.
     */
    private static Hashtable firedShots = new Hashtable();


    public AbstractFire(TargetingRobot robot)
    {
        // setRobot is overridable, so this call runs the subclass version, and subclass
        // constructors call it again; each call rebuilds the logs and the wave set.
        super(robot);
        setRobot(robot);
    }

    @Override
    public void setRobot(TargetingRobot robot)
    {
        super.setRobot(robot);

        // register for the robot's events
        robot.registerTactic(0, this);
        robot.registerTactic(1, this);
        robot.registerTactic(2, this);
        robot.registerTactic(5, this);
        robot.registerTactic(6, this);
        robot.registerTactic(7, this);

        hitLog = new Hashtable();
        powerLog = new Hashtable();
        waves = new TreeSet();
    }

    @Override
    public void act()
    {
        // Waves are not settled here; in this class only onBulletFired calls updateWaves.
        lastTime = robot.getTime();
        myPosition = robot.getPositionLog().getPosition();
        target = robot.getState();

        // continuously record how accurate we are against each target
        recordStats();

        // Without a target position there is nothing to aim at, so the gun and radar keep turning
        // to find one.
        if (target == null || target.getPosition() == null)
        {
            robot.setTurnGunLeftRadians(Math.PI);  // spin our gun
            robot.setTurnRadarLeftRadians(Math.PI);
            return;
        }

        computeFirePower(null);

        VirtualBullet shot = fire();
        if (shot != null)
        {
            AbstractFire.registerShot(shot);
            robot.notifyGunStrategies(shot);
        }
    }

    public static void registerShot(VirtualBullet shot)
    {
        firedShots.put(shot.getBullet(), shot);
    }

    public static Hashtable getFiredShots()
    {
        return firedShots;
    }

    protected void updateWaves()
    {
        // update the stats on old waves
        Iterator i = waves.iterator();

        while(i.hasNext())
        {
            Wave w = (Wave)i.next();

            // Stops at the first wave, in the set's order, whose arrivalTime is not before
            // lastTime; the remaining waves wait for a later call.
            if (w.arrivalTime() >= lastTime) break;  // wave hasn't arrived yet

            double heading = TacticManager.toCompassAngle(w.getBullet().getHeading());
            // The length is speed times ticks since firing, such as 11 for 20 ticks giving 220,
            // but ptLineDist measures to the infinite line through both points, so only the
            // heading matters.
            Vector v = new Vector(heading, w.getSpeed() * (lastTime  - w.getFireTime()));
            Point2D.Double d = v.project(w.getPosition());
            Line2D.Double line = new Line2D.Double(w.getPosition(), d);

            // A hit means the target's predicted position lies within half a robot width of that
            // line.
            if (line.ptLineDist(w.getPredictor().getPositionAtTime(lastTime)) < Constants.robotWidth / 2.0)
                getStats().recordHit(w.getBullet());
            else
                getStats().recordMiss(w.getBullet());

            i.remove();  // remove it from the set of active waves
        }
    }

    /**
     * Finds the first future tick t2 at which a bullet of the chosen power, leaving from where we
     * will be, has travelled at least as far as the target's predicted position, and stores that
     * direction in aim.
     */
    protected void computeFirePower(Bullet b)
    {
        if (target == null)
            return;


        if (b != null)
            firePower = b.getPower();
        else
            firePower = computeBulletPower();

        if (firePower == 0)
            return;

        double bulletSpeed = TacticManager.bulletSpeed(firePower);
        long t0 = robot.getTime();
        long t2 = t0;
        Point2D.Double next = myPosition;
        double dist;
        do
        {
            t2++;
            Point2D.Double origin;

            // Only the first five ticks use our own predicted motion; later ticks use our current
            // position.
            if (t2 - t0 <= 5)
                origin = predictPosition(t2 - t0);
            else
                origin = myPosition;

            Point2D.Double destination = target.getPositionAtTime(t2);

            dist = origin.distance(destination);

            // Example: with bullet speed 11 and a target that stays 220 away, the loop ends at t2
            // - t0 = 20, since 11 * 20 reaches 220.
            if (dist <= bulletSpeed * (t2 - t0))
            {
                aim = Vector.betweenDegrees(origin, destination);
                break;
            }
        } while (true);

        robot.setTargetMovement(aim);
    }

    protected double computeBulletPower()
    {
        double p;

        // At or below critical energy, a 0.01 shot capped by our energy is fired only at a target
        // that is not moving on average or has no energy left; otherwise the power is 0.
        if (robot.getEnergy() <= Constants.criticalEnergy)
        {
            if (target.getAverageVelocity(Constants.bulletDistanceSteps * 4) != 0.0 && target.getEnergy() != 0.0)
                return 0;
            else
                return Math.min(.01, robot.getEnergy());
        }
        else if (robot.getEnergy() <= Constants.lowEnergy)
        {
            return Math.min(Constants.lowEnergyPower, robot.getEnergy());
        }
        else
        {
            FactorWeight w;
            double accuracy;

            w = getHitRate();
            accuracy = w.getFactor();

            // Per-target accuracy replaces the overall figure once any virtual shot has been
            // logged against this target.
            if (getStats().getVirtualShotsFor(target.getName()) > 0)
            {
                w = getHitRateAgainst(target.getName());
                accuracy = w.getFactor();
            }

            // Example: accuracy 0.5 against a target moving at 6 gives 2. Accuracy 0.3 gives 1
            // only if the target's ticks since stopping reach farRange * 1.5. The full-power
            // override below can still raise either result.
            if (Math.abs(target.getVelocity()) < 3 ||
                accuracy > 0.7)
                p = 3;
            else if (accuracy > 0.4 ||
                     target.getTicksSinceStopped() < Constants.farRange * 1.5)
                p = 2;
            else
                p = 1;

            // full power against slow targets seen recently or close ones
            if (robot.getTime() - target.getTime() < 2 &&
                    Math.abs(target.getAverageVelocity(Constants.bulletDistanceSteps)) < 3 ||
                myPosition.distance(target.getPosition()) < Constants.farRange)
                p = 3;

            p = Math.max(p, 0.1);
        }

        return p;
    }

    /**
     * Used for the first five ticks of the aim search here and for each step of DodgeFire's path;
     * headings are passed in as math radians.
     */
    protected final Point2D.Double predictPosition(long t)
    {
        // predict our own position: straight when not turning, else along an arc
        if (robot.getExpectedMovement().getDirection() == 0)
            return SegmentedSurfer.predictLinearPosition(t, myPosition,
                TacticManager.toMathRadians(robot.getHeadingRadians()), robot.getVelocity());
        else
            return SegmentedSurfer.predictArcPosition(t, myPosition,
                TacticManager.toMathRadians(robot.getHeadingRadians()), robot.getVelocity(),
                Math.toRadians(robot.getExpectedMovement().getDirection()));
    }

    protected VirtualBullet fire()
    {
        if (aim == null || firePower == 0)
        {
            robot.setGunTurn(Double.valueOf(0.0));
            return null;
        }

        double gunHeading = TacticManager.toCompassAngle(robot.getGunHeading());
        double bodyTurnRemaining = robot.getExpectedMovement().getDirection();

        // The body turn still expected is subtracted as well; for example, aim 90, gun 60 and body
        // turn 10 give a gun turn of 20.
        gunTurn = TacticManager.normalizeDegrees(aim.getDirection() - gunHeading - bodyTurnRemaining);
        gunTurnStep = TacticManager.clampAbs(gunTurn, Rules.GUN_TURN_RATE);
        robot.setGunTurn(Double.valueOf(gunTurnStep));
        robot.setTurnGunLeft(gunTurn);

        Bullet b = null;
        // A bullet leaves only when the gun is cool, a bullet on the current gun heading would
        // reach the aim point, and the target was seen under 2 ticks ago.
        if (robot.getGunHeat() == 0 && canHit(target.getAimPoint()) &&
                robot.getTime() - target.getTime() < 2)
            b = robot.setFireBullet(firePower);

        if (b == null)
            return null;

        VirtualBullet shot = new VirtualBullet(b, robot.getTime(), target.getName(), target.getAimPoint());
        robot.getState().getHitEvents().add(shot);
        return shot;
    }

    /**
     * Projects a bullet along the current gun heading for the nearest whole number of ticks to
     * distance / speed. For example, 300 / 11 rounds to 27 ticks, giving 297. The result is true
     * if that point is within half a robot width of the location.
     */
    protected final boolean canHit(Point2D.Double targetLocation)
    {
        double gunHeading = TacticManager.toCompassAngle(robot.getGunHeading());
        double bulletVelocity = TacticManager.bulletSpeed(firePower);

        double distance = myPosition.distance(targetLocation);
        double turns = Math.rint(distance / bulletVelocity);
        double bx = myPosition.getX() + Math.cos(Math.toRadians(gunHeading)) * bulletVelocity * turns;
        double by = myPosition.getY() + Math.sin(Math.toRadians(gunHeading)) * bulletVelocity * turns;

        // see if a bullet along the current gun heading reaches the target location
        if (targetLocation.distance(new Point2D.Double(bx, by)) < Constants.robotWidth / 2.0)
            return true;

        return false;
    }

    /**
     * For every target in the statistics that the robot still lists as active, appends the current
     * damage rate and hit-rate factor to its logs, so each list grows by one entry per call.
     */
    protected final void recordStats()
    {
        Collection coll = getStats().getAllStats();
        Iterator i = coll.iterator();
        while(i.hasNext())
        {
            EnemyTarget target2 = (EnemyTarget)i.next();

            EnemyTarget target = (EnemyTarget)robot.getTargets().get(target2.getName());

            if (target != null && target.isActive())
            {
                LinkedList list = (LinkedList)hitLog.get(target2.getName());
                if (list == null)
                {
                    list = new LinkedList();
                    hitLog.put(target2.getName(), list);
                }

                list.add(Double.valueOf(getDamageRateAgainst(target2.getName())));

                LinkedList powerList = (LinkedList)powerLog.get(target2.getName());
                if (powerList == null)
                {
                    powerList = new LinkedList();
                    powerLog.put(target2.getName(), powerList);
                }

                FactorWeight w = getHitRateAgainst(target2.getName());
                powerList.add(Double.valueOf(w.getFactor()));
            }
        }
    }

    @Override
    public void paint(Graphics2D g)
    {
        Collection c = AbstractFire.getFiredShots().values();
        Iterator i = c.iterator();
        while(i.hasNext())
        {
            VirtualBullet s = (VirtualBullet)i.next();
            s.paint(g);
        }

        Iterator i2 = waves.iterator();
        while(i2.hasNext())
        {
            Wave w = (Wave)i2.next();
            if (getStats().getVirtualBullets().get(w.getBullet()) != null)
                ((VirtualBullet)getStats().getVirtualBullets().get(w.getBullet())).paint(g);
        }
    }

    @Override
    public final void pause()
    {
        super.pause();
        robot.setAdjustGunForRobotTurn(false);
    }

    @Override
    public final void resume()
    {
        super.resume();
        robot.setTargetMovement(null);
    }

    // track a bullet that was just fired with a virtual bullet and a wave
    @Override
    public void onBulletFired(Bullet b)
    {
        lastTime = robot.getTime();
        myPosition = robot.getPositionLog().getPosition();
        target = robot.getState();

        updateWaves();

        if (b == null || target == null || target.getPosition() == null)
            return;

        computeFirePower(b);

        if (firePower != 0)
        {
            // The shadow bullet uses aim's direction rather than the real bullet's heading, so the
            // wave scores the solution computeFirePower has just found.
            double bulletFiredAt = Math.toRadians(TacticManager.toCompassAngle(aim.getDirection()));

            // add it as a virtual bullet
            Bullet virtual = new Bullet(bulletFiredAt, myPosition.x, myPosition.y,
                b.getPower(), robot.getName(), target.getName(),
                true, b.hashCode() + 90);
            VirtualBullet shot = new VirtualBullet(virtual, robot.getTime(), target.getName(), target.getAimPoint());
            getStats().addVirtualBullet(shot);

            // set up a wave to check if it hits
            Wave w = new Wave(myPosition, target, virtual.getPower(), lastTime);
            w.setBullet(virtual);
            w.clearFlagged(false);
            waves.add(w);
        }
    }

    @Override
    public String getName()
    {
        return "Fire";
    }

    @Override
    public boolean isApplicable()
    {
        EnemyTarget stats;
        stats = robot.getState();
        if (stats != null && stats.isBulletDodger())
            return false;

        FactorWeight rate;
        rate = getHitRate();
        // Gives way after 10 weighted samples when the hit rate falls below the least hit rate.
        if (rate.getWeight() >= 10 && rate.getFactor() < Constants.minHitRate)
        {
            return false;
        }

        return true;
    }

}
