/*
 * Fires only while the robot is ramming, and keeps each shot small so the target is not finished
 * off by gunfire. computeBulletPower starts from the base power and subtracts in-flight damage
 * from the target's energy. It then compares the result with a per-target reserve that shrinks on
 * each call.
 */
package cre.d.gun;

import robot.targeting.EnemyTarget;
import cre.config.Constants;
import app.targeting.VirtualBullet;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import app.nav.RamNav;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import robocode.BulletHitEvent;

public final class RammingFire extends AbstractFire
{
    /**
     * Reserve energy per target name: it starts at ramFireReserve and drops by 0.05 on each call
     * while it is above zero.
     */
    private Hashtable thresholds;

    public RammingFire(TargetingRobot robot)
    {
        super(robot);
        setRobot(robot);
    }

    @Override
    public final void setRobot(TargetingRobot robot)
    {
        super.setRobot(robot);
        thresholds = new Hashtable();
    }

    @Override
    public final void act()
    {
        myPosition = robot.getPositionLog().getPosition();
        target = robot.getState();

        recordStats();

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

    @Override
    protected final double computeBulletPower()
    {
        // This local shadows the field and is read from the robot state.
        EnemyTarget target = robot.getState();

        double firePower = super.computeBulletPower();
        double enemyHealth = target.getEnergy();

        // subtract the damage of bullets that are still in flight
        Collection weFired = target.getHitEvents();
        // In-flight damage comes from the shots fire() recorded on the target; only active bullets
        // count.
        Iterator i = weFired.iterator();
        while(i.hasNext())
        {
            VirtualBullet shot = (VirtualBullet)i.next();

            if (shot.getBullet().isActive())
                enemyHealth -= TacticManager.bulletDamage(shot.getBullet().getPower());
        }

        Double threshold = (Double)thresholds.get(target.getName());
        if (threshold == null)
        {
            threshold = Constants.ramFireReserve;
            thresholds.put(target.getName(), threshold);
        }

        if (threshold > 0)
        {
            threshold = threshold - 0.05;
            thresholds.put(target.getName(), threshold);
        }

        // A power of zero tells fire to hold.
        if (enemyHealth <= threshold)
            return 0;

        // see if it helps to give it a squirt before going in
        double bonus = enemyHealth - threshold.doubleValue();
        double bulletPower = 0;

        // Example: threshold 2 and health 10 give a bonus of 8 and a power of (8 + 2) / 6 = 1.67;
        // a bonus of 2 gives 0.5. The base power then caps either value.
        if (bonus <= 0)
            bulletPower = 0;
        else if (bonus <= 4)
            bulletPower = bonus / 4;
        else
            bulletPower = (bonus + 2) / 6;

        return Math.min(firePower, bulletPower);
    }

    @Override
    public final String getName()
    {
        return "RamFire";
    }

    @Override
    public final boolean isApplicable()
    {
        // This uses class equality, so only a nav manager whose class is exactly RamNav enables
        // this gun.
        TacticManager currentTactic = robot.getNavManager();
        if (currentTactic != null && currentTactic.getClass().equals(RamNav.class))
            return true;
        return false;
    }

    @Override
    public final void onBulletHit(BulletHitEvent event)
    {
        super.onBulletHit(event);

        // the bullet killed the enemy we were trying to ram
        if (paused && event.getEnergy() <= 0)
            log.warn("OOPS... accidentally shot my ram target " + event.getName());

    }
}
