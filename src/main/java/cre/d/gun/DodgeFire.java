package cre.d.gun;

import robot.targeting.EnemyTarget;
import robot.targeting.FactorWeight;
import robot.targeting.Vector;
import cre.config.Constants;
import app.targeting.VirtualBullet;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import cre.targeting.SegmentedSurfer;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Aims at where a bullet-dodging target is predicted to be by stepping its movement forward, and
 * is used only against dodgers.
 */
public class DodgeFire extends AbstractFire
{

    public DodgeFire(TargetingRobot robot)
    {
        super(robot);
        setRobot(robot);
    }

    @Override
    public final void setRobot(TargetingRobot robot)
    {
        super.setRobot(robot);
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

        // full power against close targets or slow ones seen recently
        if (robot.getTime() - target.getTime() < 2 &&
                Math.abs(target.getVelocity()) < 3 ||
            myPosition.distance(target.getPosition()) < Constants.farRange)
            firePower = 3;
        else
            firePower = 0.5;

        double bulletSpeed = TacticManager.bulletSpeed(firePower);
        long distanceSteps = Constants.bulletDistanceSteps;

        // translate linear or circular movement into a rate
        // & direction.  then iterate that forward to get a list
        // of where the enemy will be in the next few turns
        Point2D.Double enemyPos = target.getPosition();
        List futurePoints = new ArrayList();
        // A disabled target, with zero energy, gets no predicted path, so the fallback below aims
        // at its current position.
        if (target.getEnergy() != 0)
        {
            for (int i = 0; i < Constants.straightSteps; i++)
            {
                enemyPos = SegmentedSurfer.predictLinearPosition(1,
                    enemyPos, target.getMovementHeading(), target.getVelocity());
                futurePoints.add(enemyPos);
            }

            // After the straight steps, each further step keeps the heading, at the part of the
            // speed that a turn at the full rate to either side leaves along it by that step.
            for (long i = Constants.straightSteps; i < distanceSteps - 1; i++)
            {
                double speed = SegmentedSurfer.predictArcAngle(
                    target.getVelocity(), i);
                enemyPos = SegmentedSurfer.predictLinearPosition(1,
                    enemyPos, target.getMovementHeading(), speed);
                futurePoints.add(enemyPos);
            }
        }

        Point2D.Double intercept = null;

        // Picks the first future point that a bullet fired from our own predicted position can
        // reach by that tick; if none is reached, the last point is used.
        for (int i = 0; i < futurePoints.size(); i++)
        {
            intercept = (Point2D.Double)futurePoints.get(i);
            Point2D.Double destination = predictPosition(i + 1);

            double dist = destination.distance(intercept);
            if (dist <= bulletSpeed * (i + 1))
                break;
        }

        // without a predicted path, fire at the current position
        if (intercept == null)
            intercept = target.getPosition();

        // aim at the intercept point
        target.setAimPoint(intercept);
        aim = Vector.betweenDegrees(myPosition, intercept);
        robot.setTargetMovement(aim);

        VirtualBullet shot = fire();
        if (shot != null)
        {
            AbstractFire.registerShot(shot);
            robot.notifyGunStrategies(shot);
        }
    }

    @Override
    public final String getName()
    {
        return "DgeBltFire";
    }

    @Override
    public final boolean isApplicable()
    {
        EnemyTarget stats;
        stats = robot.getState();
        // Only bullet dodgers qualify.
        if (stats != null && !stats.isBulletDodger())
            return false;

        FactorWeight rate;
        rate = getHitRate();
        // Gives way once at least 15 weighted samples show a hit rate above the least hit rate.
        if (rate.getWeight() >= 15 && rate.getFactor() > Constants.minHitRate)
        {
            return false;
        }

        return true;
    }

}
