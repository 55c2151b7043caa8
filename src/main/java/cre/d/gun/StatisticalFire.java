/*
 * Aims by statistics. For each target name it keeps 64 binned candidate guns, one per subset of
 * six movement axes, and fires through whichever candidate scores best at its current segment.
 * computeFirePower asks every candidate for a segment index and turns the best candidate's
 * getMaxIndex bin into an angle offset within the wave's escape angle. It also prepares a wave
 * carrying all the indices. fire additionally traces the bullet to the field edge before it
 * decides to shoot. Every arrived wave trains all candidates. The candidate lists, axis list and
 * round fields are static and shared by all instances.
 */
package cre.d.gun;

import robot.targeting.FactorWeight;
import robot.targeting.Vector;
import robot.targeting.Wave;
import cre.config.Constants;
import app.targeting.VirtualBullet;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import cre.targeting.Acceleration;
import cre.targeting.Axis;
import cre.targeting.BinnedGun;
import cre.targeting.Distance;
import cre.targeting.FirePower;
import cre.targeting.Gun;
import cre.targeting.LastStopped;
import cre.targeting.Orthogonality;
import cre.targeting.Velocity;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import robocode.Bullet;
import robocode.Rules;

public class StatisticalFire extends AbstractFire
{
    /**
     * numRounds and roundBucket are set by each constructor and roundNum by each act, and all
     * instances share them. roundBucket is a tenth of the rounds by int division; for example, 35
     * rounds give 3.
     */
    private static int numRounds;
    private static int roundBucket;
    private static int roundNum;

    /**
     * Candidate lists per target name; because the map is static, training carries across
     * instances.
     */
    private static Hashtable candidateCache = new Hashtable();
    private static List strategies;

    private long time;
    private List candidates;
    /**
     * One segment index per candidate, in the same order as candidates.
     */
    private int[] factorIndices;
    /**
     * Shadows the superclass's private wave set; this class's updateWaves and paint use only this
     * one.
     */
    private TreeSet waves;
    private Gun bestCandidate;
    private int bestIndex;
    /**
     * Wave built by the latest computeFirePower, queued when a shot leaves.
     */
    private Wave currentWave;

    public StatisticalFire(TargetingRobot robot)
    {
        super(robot);

        numRounds = robot.getNumRounds();
        roundBucket = numRounds / 10;

        setRobot(robot);
    }

    @Override
    public final void setRobot(TargetingRobot robot)
    {
        super.setRobot(robot);
        waves = new TreeSet();
        robot.registerTactic(12, this);
    }

    @Override
    public final void act()
    {
        time = robot.getTime();
        myPosition = robot.getPositionLog().getPosition();
        target = robot.getState();
        roundNum = robot.getRoundNum();

        // Arrived waves train the candidates before their scores are read below.
        updateWaves();

        if (target == null || target.getPosition() == null)
        {
            robot.setTurnGunLeftRadians(Math.PI);  // spin our gun
            robot.setTurnRadarLeftRadians(Math.PI);
            return;
        }

        // computeFirePower indexes this list, so it must be set first.
        candidates = getCandidates(target.getName());

        computeFirePower(null);

        VirtualBullet shot = fire();
        if (shot != null)
        {
            AbstractFire.registerShot(shot);
            robot.notifyGunStrategies(shot);

            // set up the wave
            currentWave.setFireTime(time);
            currentWave.attachBullet(shot.getBullet(), true, factorIndices, bestCandidate, bestIndex);
            waves.add(currentWave);
        }
    }

    private static List getCandidates(String targetName)
    {
        if (strategies == null)
        {
            strategies = new ArrayList();
            strategies.add(new Acceleration());
            strategies.add(new LastStopped());
            strategies.add(new Orthogonality());
            strategies.add(new Velocity());
            strategies.add(new Distance());
            strategies.add(new FirePower());
        }

        List list = (List)candidateCache.get(targetName);
        int round = roundNum;
        int bucket = roundBucket;

        if (list == null)
        {
            list = new ArrayList();

            // one candidate gun for every combination of axes
            for (int i = 0; i < 1 << strategies.size(); i++)
            {
                ArrayList axes = new ArrayList();
                for (int j = 0; j < strategies.size(); j++)
                {
                    if ((i & (1 << j)) > 0)
                        axes.add((Axis)strategies.get(j));
                }

                // The division is on ints, so decay is 25 only for i = 63, which uses all six
                // axes, and 50 for every other candidate.
                float decay = 50.0F - 25.0F * (axes.size() / strategies.size());
                Gun candidate = new BinnedGun(33, (Axis[])axes.toArray(new Axis[0]), decay);
                list.add(candidate);
            }

            candidateCache.put(targetName, list);
        }

        return list;
    }


    @Override
    protected final void updateWaves()
    {
        // update the stats on old waves
        Iterator i = waves.iterator();

        while(i.hasNext())
        {
            Wave w = (Wave)i.next();

            if (w.arrivalTime() >= time) break;  // wave hasn't arrived yet

            // Candidates are looked up by the wave's target name, and bin j of the wave goes to
            // candidate j.
            List candidates = getCandidates(w.getPredictor().getName());

            // update all of the candidates with the new data
            for (int j = 0; j < candidates.size(); j++)
            {
                Gun gun = (Gun)candidates.get(j);
                gun.recordWave(time, w, w.getBins()[j]);
            }

            // Flagged waves still train the candidates but are left out of the hit and miss
            // counts.
            if (!w.isFlagged())
            {
                double heading = TacticManager.toCompassAngle(w.getBullet().getHeading());
                Vector v = new Vector(heading, w.getSpeed() * (time  - w.getFireTime()));
                Point2D.Double d = v.project(w.getPosition());
                Line2D.Double line = new Line2D.Double(w.getPosition(), d);

                // Same test as the base class: the target must lie within half a robot width of
                // the infinite line along the bullet's heading.
                if (line.ptLineDist(w.getPredictor().getPositionAtTime(time)) < Constants.robotWidth / 2.0)
                    getStats().recordHit(w.getBullet());
                else
                    getStats().recordMiss(w.getBullet());
            }

            // remove it from the set of active waves
            i.remove();
        }
    }

    @Override
    protected final void computeFirePower(Bullet b)
    {
        if (target == null)  // wait until the new turn to fire
            return;


        if (b != null)
        {
            firePower = b.getPower();
        }
        else
        {
            firePower = computeBulletPower();
        }
        if (firePower == 0)
            return;


        // Stored on the target before indexing; the wave below reads it back through
        // getBulletPower.
        target.setBulletPower(firePower);

        // loop through the candidates and find a dominant one
        double highestHitRate = 0.0;

        // initialize factorIndices
        factorIndices = new int[candidates.size()];

        bestCandidate = null;
        bestIndex = 0;
        for (int i = 0; i < candidates.size(); i++)
        {
            Gun gun = (Gun)candidates.get(i);
            int index = gun.getCurrentIndex(target);

            factorIndices[i] = index;  // initialize factor index

            // Because the test uses >=, a later candidate wins ties, and the first candidate is
            // always taken, so a non-empty list always yields a best candidate.
            if (bestCandidate == null || gun.getScore(index) >= highestHitRate)
            {
                highestHitRate = gun.getScore(index);
                bestCandidate = gun;
                bestIndex = index;
            }
        }

        // okay, use the best candidate to aim the gun
        Vector dest = Vector.betweenRadians(myPosition, target.getPosition());

        aim = new Vector(dest);

        if (bestCandidate != null)
        {
            currentWave = new Wave(myPosition, target, target.getBulletPower(), time);
            currentWave.attachBullet(null, false, factorIndices, bestCandidate, bestIndex);

            // the max bucket of the factor we are firing at
            int maxBucket = bestCandidate.getMaxIndex(bestIndex);
            // Offset to the centre of bin maxBucket across the escape angle, signed by the wave's
            // direction. For example, with 33 bins and an escape angle of 0.5, bin 16 gets an
            // offset of 0, straight at the target, and bin 0 about -0.485.
            double distSegment = 2.0 * currentWave.maxEscapeAngle() / bestCandidate.getBinCount();
            double offset = currentWave.getDirection() * (distSegment * maxBucket - currentWave.maxEscapeAngle() + distSegment / 2.0);
            aim.rotate(offset);
        }

        // The aim angle is converted from radians to the compass degrees that fire() compares
        // against the gun heading, in a vector that reads its direction as degrees.
        aim = new Vector(TacticManager.toCompassAngle(Math.toDegrees(aim.getDirection())), aim.getDistance());
    }


    @Override
    protected final VirtualBullet fire()
    {
        if (aim == null || firePower == 0)
        {
            robot.setGunTurn(Double.valueOf(0.0));
            return null;
        }

        double gunHeading = TacticManager.toCompassAngle(robot.getGunHeading());
        double bodyTurnRemaining = robot.getExpectedMovement().getDirection();

        gunTurn = TacticManager.normalizeDegrees(aim.getDirection() - gunHeading - bodyTurnRemaining);
        gunTurnStep = TacticManager.clampAbs(gunTurn, Rules.GUN_TURN_RATE);
        robot.setGunTurn(Double.valueOf(gunTurnStep));
        robot.setTurnGunLeft(gunTurn);

        // follow the bullet's path until it leaves the field
        Rectangle bounds = new Rectangle((int)Constants.fieldWidth, (int)Constants.fieldHeight);
        Point2D.Double dstPos = (Point2D.Double)myPosition.clone();
        Vector v = new Vector(aim.getDirection(), TacticManager.bulletSpeed(firePower));

        long dstTurn = time;

        while(bounds.contains(v.project(dstPos)))
        {
            dstPos = v.project(dstPos);
            dstTurn++;
        }

        double distanceToTarget = myPosition.distance(target.getPosition());
        double distanceToEnemy = myPosition.distance(dstPos);
        boolean shouldFire = false;

        // Fire when that exit point is farther away than the target, or when the target at
        // Rules.MAX_VELOCITY of 8 could not reach it in time; for example, 80 away with 5 ticks
        // left gives 10 > 5.
        if (distanceToEnemy > distanceToTarget)
            shouldFire = true;
        else if (target.getPosition().distance(dstPos) / Rules.MAX_VELOCITY > dstTurn - time)
            shouldFire = true;

        if (shouldFire == false)
            return null;

        Bullet b = null;
        // canHit is tested at the point the aim vector reaches from our position.
        if (robot.getGunHeat() == 0 && canHit(aim.project(myPosition)) &&
                robot.getTime() - target.getTime() < 2)
        {
            b = robot.setFireBullet(firePower);
        }

        if (b == null)
            return null;

        VirtualBullet shot = new VirtualBullet(b, robot.getTime(), target.getName(), target.getAimPoint());
        robot.getState().getHitEvents().add(shot);
        return shot;
    }

    // track a bullet that was just fired with a wave and a virtual bullet
    @Override
    public final void onBulletFired(Bullet b)
    {
        time = robot.getTime();
        myPosition = robot.getPositionLog().getPosition();
        target = robot.getState();

        // Waves are settled before the new one is queued.
        updateWaves();

        if (b == null || target == null || target.getPosition() == null)
            return;

        candidates = getCandidates(target.getName());

        computeFirePower(b);
        // computeFirePower replaces currentWave whenever it reaches the candidate step. The wave
        // then gets the fire time, the indices and the real bullet, and the shadow bullet later
        // takes the real bullet's place.
        if (currentWave != null)
        {
            // set up a wave to check if it hits
            currentWave.setFireTime(time);
            currentWave.attachBullet(b, false, factorIndices, bestCandidate, bestIndex);

            waves.add(currentWave);

            double bulletFiredAt = Math.toRadians(TacticManager.toCompassAngle(aim.getDirection()));

            // add it as a virtual bullet
            Bullet virtual = new Bullet(bulletFiredAt, myPosition.x, myPosition.y,
                b.getPower(), robot.getName(), target.getName(),
                true, b.hashCode() + 90);
            VirtualBullet shot = new VirtualBullet(virtual, robot.getTime(), target.getName(), target.getAimPoint());
            getStats().addVirtualBullet(shot);

            // assign the bullet to the current wave
            currentWave.setBullet(virtual);
        }
    }

    @Override
    public final String getName()
    {
        return "ASGFFire";
    }

    @Override
    public final boolean isApplicable()
    {
        // Before the first act there are no candidates, so the gun is allowed.
        if (candidates == null)
            return true;

        // just make sure we have some candidates which are predicting our
        // target with some certainty
        try
        {
            Iterator i = candidates.iterator();
            while(i.hasNext())
            {
                Gun gun = (Gun)i.next();
                FactorWeight w = gun.getHitRate();
                // One candidate above the least hit rate is enough; any exception while reading
                // the rates makes the gun step aside.
                if (w.getFactor() > Constants.minHitRate)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return false;
    }

    @Override
    public final void paint(Graphics2D g)
    {
        long time = robot.getTime();

        // The pending wave is drawn with aim's length as its offset, followed by every queued
        // wave.
        if (currentWave != null)
            currentWave.drawWithOffset(g, time, aim.getDistance());

        Iterator i = waves.iterator();
        while(i.hasNext())
        {
            Wave w = (Wave)i.next();
            w.draw(g, time);
        }
    }
}
