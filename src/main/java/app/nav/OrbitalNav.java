package app.nav;

import robot.targeting.EnemyTarget;
import robot.targeting.GravityPoint;
import robot.targeting.ShadowWave;
import robot.targeting.Vector;
import cre.config.Constants;
import app.targeting.Observer;
import app.targeting.TacticManager;
import app.targeting.TargetFiredEvent;
import app.targeting.TargetingRobot;
import app.targeting.VirtualBullet;
import radar.lock.FireLockRadar;
import cre.targeting.Acceleration;
import cre.targeting.Axis;
import cre.targeting.BinnedGun;
import cre.targeting.Distance;
import cre.targeting.FirePower;
import cre.targeting.Gun;
import cre.targeting.LastStopped;
import cre.targeting.Orthogonality;
import cre.targeting.SegmentedSurfer;
import cre.targeting.Target;
import cre.targeting.Velocity;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.Rules;

/**
 * Orbital movement that surfs the waves of enemy fire.
 * <p>
 * Every detected enemy shot becomes a wave carrying virtual bullets aimed by
 * segmented guns. The virtual bullets push the robot away as gravity points,
 * in addition to the wall, enemy and center forces of {@link Nav}.
 */
@SuppressWarnings(value = { "unchecked" })
public class OrbitalNav extends Nav implements Observer
{
	/**
	 * The margin of time we predict a wave's existence to view shadows
	 */
	protected static int lookahead = 3;

	/**
	 * Distance from the walls within which shadow points are turned away from
	 * the walls
	 */
	private static double wallMargin = Constants.robotWidth * 2;

	/**
	 * Id counter of the virtual bullets
	 */
	private static int bulletCounter = 0;

	/**
	 * The guns per enemy name
	 */
	private static Hashtable patternCache = new Hashtable();
	/**
	 * The available segmentation axes.
	 */
	private static List matchers;

	/**
	 * The waves currently tracked
	 */
	protected static TreeSet waves;

	/**
	 * Gun indexes per enemy name, keyed by time. The indexes recorded before a
	 * shot seed the virtual bullets of its wave.
	 */
	private static Hashtable segmentsByName;

	/**
	 * The current time, refreshed before use
	 */
	protected long now;

	/**
	 * Creates the navigation for the robot.
	 * 
	 * @param robot
	 */
	public OrbitalNav(final TargetingRobot robot)
	{
		super(robot);

		setRobot(robot);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setRobot(final TargetingRobot robot)
	{
		super.setRobot(robot);

		waves = new TreeSet();

		segmentsByName = new Hashtable();

		robot.addListener(this);

		robot.registerTactic(0, this);
		robot.registerTactic(7, this);
	}

	/**
	 * Refreshes the time before acting
	 */
	@Override
	public final void act()
	{
		now =
		        robot
		                .getTime()
		;

		super.act();
	}

	/**
	 * Returns the guns of an enemy, one per combination of segmentation axes.
	 * 
	 * @return
	 */
	private static List patternsFor(String name)
	{
		// The axes are built once and shared by every enemy; their order fixes which bit of a gun
		// index selects which axis.
		if ((matchers) == null)
		{
			(matchers = new ArrayList()).add(new Acceleration());
			matchers.add(new LastStopped());
			matchers.add(new Orthogonality());
			matchers.add(new Velocity());
			matchers.add(new Distance());
			matchers.add(new FirePower());

		}

		List patterns = null;

		// The position of each gun in this list is the position of its entry in the index arrays
		// stored by recordAngles and in the bins of a wave; the two must stay in the same order.
		if ((patterns =

		(List) patternCache.get(name)) == null)
		{
			patterns = new ArrayList();

			// One gun per subset of axes, so six axes give 64 guns; index 0 is the gun with no
			// axis at all.
			for (int i = 0; i < (1 << matchers.size()); i++)
			{
				ArrayList selected = new ArrayList();

				for (int p = 0; p < matchers.size(); p++)
				{
					// Bit p of i selects axis p; with i = 5 the gun uses axes 0 and 2.
					if ((i & (1 << p)) > 0)
					{
						selected
						        .add((Axis) matchers.get(p));
					}
				}

				// Determine initial size

				float size = 25.0F - 12.0F * (selected
				                .size() / (float) matchers.size());

				// The guns are kept per enemy name and reused across rounds, so their learned bins
				// persist for as long as the static cache lives.
				patterns.add(new BinnedGun(
				        33,
				        (Axis[]) selected
				                .toArray(new Axis[0]),
				        size));
			}

			patternCache.put(name, patterns);
		}

		return patterns;
	}

	/**
	 * Store current gf index of every gun for every live enemy
	 */
	protected final void recordAngles()
	{
		for (Iterator i = robot
		        .getLiveTargets()
		        .values()
		        .iterator(); i.hasNext();)
		{
			// Every live enemy gets a fresh snapshot each tick, keyed by the current time, so
			// handle can look back to the tick before a shot.
			Target t = (EnemyTarget) i.next();

			// find old data
			Hashtable oldSegments = null;

			if ((oldSegments =

			(Hashtable) segmentsByName
			        .get(t.getName())) == null)
			{
				// The table for a name is created on first sight and never trimmed, so it grows by
				// one entry per tick.
				segmentsByName
				        .put(
				                t.getName(),
				                oldSegments = new Hashtable());
			}

			// Compute current indexes.

			List gfs = patternsFor(t
			        .getName());

			SegmentedSurfer ss =
			        new SegmentedSurfer(
			                robot,
			                t);

			Integer[] segments =
			        new Integer[gfs
			                .size()];

			for (int i2 = 0; i2 < gfs
			        .size(); i2++)
			{
				Gun gun = (Gun) gfs
				        .get(i2);

				// Entry i2 belongs to gun i2 of patternsFor for the same name.
				segments[i2] = gun
				        .getCurrentIndex(ss);
			}

			// store current
			oldSegments.put(
			        new Long(
			                now),
			        segments);
		}
	}

	/**
	 * Removed expired waves
	 */
	protected final void pruneWaves()
	{
		for (Iterator iterator = waves
		        .iterator(); iterator
		        .hasNext();)
		{
			ShadowWave wave =
			        (ShadowWave) iterator
			                .next();

			// give some time for source to populate and deliver result

			if (wave
			        .arrivalTime()
			        + 2 < now)
			{
				// A wave stays two ticks past its arrival so a late hit or bullet collision can
				// still be matched to it.
				iterator.remove();
			}
		}
	}

	/**
	 * Mark snapshot as hit against appropriate GF index. 
	 * 
	 * @param bullet
	 */
	private static void applyBulletHit(ShadowWave wave, Bullet bullet)
	{
		List gfs = patternsFor(bullet
		        .getName());

		for (int i = 0; i < gfs
		        .size(); i++)
		{
			Gun gun = (Gun) gfs
			        .get(i);

			// Bin i of the wave is the index gun i held when the wave was built, so the list order
			// must match the wave's bin order.
			gun.recordWave(new Point2D.Double(bullet
			        .getX(), bullet
			        .getY()), wave, wave
			        .getBins()[i]);
		}
	}

	/**
	 * Main method of movement. Steer clear of bullet fire.
	 * 
	 * A shadow surf algorithm
	 * <p>
	 * Every virtual bullet of every wave becomes a gravity point weighted by
	 * its damage, the threat of its enemy and the wave's shadow.
	 * <p>
	 * The gravity vectors are then summed with the wall, enemy and center
	 * forces to produce the overall force.
	 */
	@Override
	protected void steer()
	{
		// The base steer sets pursuit, navigation and evasion vectors first; the code below
		// overwrites evasion and navigation.
		super.steer();

		// Determine wave snapshots

		pruneWaves();

		// Angles are recorded after pruning so the wave set and the snapshots both reflect the
		// current tick.
		recordAngles();

		decayWallMass();

		selectRadar();

		Hashtable attack = new Hashtable();

		// Get clear of threats

		for (Iterator i = waves
		        .iterator(); i.hasNext();)
		{
			ShadowWave wave =
			        (ShadowWave) i.next();

			for (VirtualBullet v : (List<VirtualBullet>) wave
			        .getSnapshots())
			{
				// Get ray

				Vector r =
				        wave.shadowRay(v);

				// Damage is scaled by the virtual bullet's weight, so a bullet weighted
				// 0.51 pushes slightly harder than its 0.49 mirror.
				double damage =
				        TacticManager
				                .bulletDamage(wave
				                        .getPower())
				                * v
				                        .getWeight();

				// Modify by threat and by shadow

				double a =
				        damage
				                * (Constants.waveForceScale
				                * threatOf(wave
				                        .getEnemy())
				                * wave
				                        .shadowFactor(
				                                now
				                                        + lookahead));

				// The force falls off with the distance of the shadow ray, so near virtual bullets
				// dominate.
				double aa =
				        GravityPoint
				                .gravityFor(r
				                        .getDistance());

				double averageForce =
				        a
				                * aa;

				// create vectors

				GravityPoint g =
				        new GravityPoint(
				                TacticManager
				                        .toCompassAngle(Math
				                                .toDegrees(r
				                                        .getDirection())),
				                r
				                        .getDistance());

				g.setA(averageForce);

				// The map is keyed by virtual bullet so computeEscape can write a value hint back
				// to the bullet whose point it reverses.
				attack.put(v, g);
			}
		}

		// The escape sum starts the total force; wall, enemy and center forces are added to it
		// afterwards.
		totalForce =
		        computeEscape(attack);

		robot
		        .setEvasionVector(totalForce);

		Vector navigation =
		        new Vector(
		                robot
		                        .getPursuitVector());

		robot
		        .setNavigationVector(navigation);

		totalForce
		        .add(wallForce());

		totalForce
		        .add(enemyForce());

		totalForce
		        .add(centerForce());

		navigation
		        .add(totalForce);

		// Slow down when heading towards the current target

		double threatCircular =
		        Rules.MAX_VELOCITY;

		if (robot
		        .getState() != null)
		{
			EnemyTarget c =
			        robot
			                .getState();

			// how much the bearings differ

			double aim =
			        TacticManager
			                .angleBetween(
			                        myPosition,
			                        c
			                                .getPosition());

			double diff =
			        Math
			                .abs(TacticManager
			                        .normalizeDegrees(aim
			                                - navigation
			                                        .getDirection()));

			// Only a heading within 90 degrees of the target is slowed; the sine gives 0 when
			// heading straight at it, so the cap drops to approachSpeed, and rises towards 8 as the
			// angle opens.
			if (diff < 90)
			{
				double factor =
				        Math
				                .sin(
				                        Math
				                                .toRadians(diff));

				// do a slow bleed
				threatCircular =
				        Constants.approachSpeed
				                + factor
				                * (Rules.MAX_VELOCITY - Constants.approachSpeed);

			}
		}

		movement =
		        SegmentedSurfer
		                .chooseMovement(
		                        myHeading,
		                        navigation,
		                        totalForce,
		                        forceVectors);

		// Only turn legal increments

		double turnAngle =

		TacticManager
		        .normalizeDegrees(movement
		                .getDirection()
		                - myHeading);

		// The turn is limited to what the current velocity allows.
		turnAngle =

		TacticManager
		        .clampAbs(
		                turnAngle,
		                TacticManager
		                        .getMaxTurnRate(robot
		                                .getVelocity()));

		robot
		        .setExpectedMovement(new Vector(
		                turnAngle,
		                movement
		                        .getDistance()));

		// The travel distance comes from the navigation vector, the sign from the chosen movement,
		// so the robot may back up.
		robot
		        .setAhead(
		                Math
		                        .abs(navigation
		                                .getDistance())
		                        * Math
		                                .signum(movement
		                                        .getDistance()));

		// The speed cap is the lower of the threat cap and the movement length.
		robot
		        .setMaxVelocity(
		                Math
		                        .min(
		                                threatCircular,
		                                Math
		                                        .abs(movement
		                                                .getDistance())));

		robot
		        .setTurnLeft(turnAngle);
	}

	/**
	 * Sums the forces of the gravity points.
	 * <p>
	 * Close shadow points are turned away from the walls when near them, or
	 * away from the preferred escape direction when they surround the robot.
	 * 
	 * @param attack
	 * @return
	 */
	protected final Vector computeEscape(
	        Hashtable attack)
	{
		Hashtable shadowPoints =
		        new Hashtable();

		Vector easyEscapes =
		        new Vector();

		// find shadow points and walls

		Double valueHint = null;

		long lastValueTime =
		        0;

		// The bounds start inverted so the first close point sets both.
		double shadowFrom =
		        360;

		double shadowTo =
		        0;

		for (Iterator i = attack
		        .keySet()
		        .iterator(); i
		        .hasNext();)
		{
			VirtualBullet e =
			        (VirtualBullet) i
			                .next();

			// find better guess

			if (e
			        .getValue() != null
			        && e
			                .getValueTime() > lastValueTime)
			{
				valueHint =
				        e.getValue();

				lastValueTime =
				        e
				                .getValueTime();
			}

			GravityPoint gp =
			        (GravityPoint) attack
			                .get(e);

			easyEscapes
			        .add(new Vector(
			                gp
			                        .getDirection(),
			                gp.getA()));

			// make sure offset is within a gravitational range,

			if (gp.getDistance() < Constants.robotWidth
			        / 2
			        + 7)
			{
				shadowPoints.put(
				        e,
				        gp);

				shadowTo =
				        Math
				                .max(
				                        shadowTo,
				                        gp
				                                .getDirection());

				shadowFrom =
				        Math
				                .min(
				                        shadowFrom,
				                        gp
				                                .getDirection());

			}
		}

		// Do we dodge wall?

		if (shadowPoints.size() == 0) return easyEscapes;

		double x =
		        myPosition.getX();

		double y =
		        myPosition.getY();

		// Near any wall the close points are flipped to agree with the wall force, so the escape
		// never pushes into the wall.
		if (x < wallMargin
		        || Constants.fieldWidth
		                - x < wallMargin
		        || y < wallMargin
		        || Constants.fieldHeight
		                - y < wallMargin)
		{
			log.debug("escaping wall(s)");

			Vector wallF =
			        this.wallForce();

			for (Iterator i = shadowPoints
			        .keySet()
			        .iterator(); i
			        .hasNext();)
			{
				VirtualBullet e =
				        (VirtualBullet) i
				                .next();

				GravityPoint gp =
				        (GravityPoint) shadowPoints
				                .get(e);

				{
					// A point more than 90 degrees from the wall force is turned by 180 degrees
					// and its new compass angle stored on the bullet as a hint for later ticks.
					if (Math
					        .abs(

					        TacticManager
					                .normalizeDegrees(wallF
					                        .getDirection()
					                        - gp
					                                .getDirection())) > 90)
					{
						// reverse

						gp.setDirection(TacticManager
						        .normalizeBearing(gp
						                .getDirection()
						                + 180));

						// set valueHint

						e
						        .recordValue(Math
						                .toRadians(TacticManager
						                        .toCompassAngle(gp
						                                .getDirection())));
					}
				}
			}

			// recompute

			easyEscapes =
			        new Vector();

			// The sum is rebuilt from all points because the flipped ones changed angle in place.
			for (Iterator i = attack
			        .values()
			        .iterator(); i
			        .hasNext();)
			{
				GravityPoint gp =
				        (GravityPoint) i
				                .next();

				easyEscapes
				        .add(new Vector(
				                gp
				                        .getDirection(),
				                gp.getA()));
			}
		} else
		{
			// Do pincer check?

			if (shadowPoints
			        .size() < 2)
				return easyEscapes;

			// There is only one sided shadow. This leaves a suitable thin escape

			if (Math
			        .abs(
			                TacticManager
			                        .normalizeBearing(shadowTo
			                                - shadowFrom)) < 180)
			{
				return easyEscapes;
			}

			log.debug("extending escape");

			// The shadows can now be manipulated by aim.

			double alternative =
			        easyEscapes
			                .getDirection();

			// A recorded value hint takes priority over the summed escape direction; it is kept in
			// compass radians, the points' angles in math degrees.
			if (valueHint != null)
			{
				alternative =
				        TacticManager
				                .toCompassAngle(Math
				                        .toDegrees(valueHint
				                                .doubleValue()));
			}

			for (Iterator i = shadowPoints
			        .keySet()
			        .iterator(); i
			        .hasNext();)
			{
				VirtualBullet e =
				        (VirtualBullet) i
				                .next();

				GravityPoint gp =
				        (GravityPoint) shadowPoints
				                .get(e);

				if (Math
				        .abs(

				        TacticManager
				                .normalizeDegrees(alternative
				                        - gp
				                                .getDirection())) > 90)
				{
					// reverse

					gp.setDirection(TacticManager
					        .normalizeBearing(gp
					                .getDirection()
					                + 180));

					// set valueHint

					e
					        .recordValue(Math
					                .toRadians(TacticManager
					                        .toCompassAngle(gp
					                                .getDirection())));

					// The reversed point pulls the other way now: twice its new pull takes the
					// old one out of the escape sum and puts the new one in.
					easyEscapes
					        .add(new Vector(
					                gp
					                        .getDirection(),
					                2 * gp.getA()));
				}
			}
		}

		return easyEscapes;
	}

	/**
	 * Wall mass decays slowly down to 1
	 */
	protected static void decayWallMass()
	{
		// Each call lowers the weight by 0.02 while it is above 1, so it can end slightly below 1.
		if (Constants.wallMass > 1) Constants.wallMass -=
				0.02;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void paint(Graphics2D g)
	{
		super
		        .paint(g);

		for (Iterator i = OrbitalNav.waves
		        .iterator(); i.hasNext();)
		{

			ShadowWave w =
			        (ShadowWave) i.next();

			double distance = (now
			        - w.getFireTime())
			        * w.getSpeed();

			w
			        .drawWithOffset(
			                g,
			                robot
			                        .getTime()
			                + lookahead,
			                distance);
		}
	}

	/**
	 * Wave annihilated.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public final void onBulletHitBullet(
	        BulletHitBulletEvent event)
	{
		super
		        .onBulletHitBullet(event);

		ShadowWave wave =
		        findWave(event
		                .getHitBullet());

		if (wave != null)
		{
			// A wave whose bullet was shot down can no longer hit and is dropped.
			waves.remove(wave);
		}
	}

	/**
	 * Wave contact event.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public final void onHitByBullet(
	        HitByBulletEvent event)
	{
		super
		        .onHitByBullet(event);

		Bullet hit =
		        event.getBullet();

		ShadowWave wave =
		        findWave(hit);

		if (wave != null)
		{
			// This diagnostic only logs how far the real bullet's heading and origin differ from
			// the wave.
			if (Constants.logLevel == 5)
			{
				double angleOffset =
				        TacticManager
				                .normalizeRadians(

				                hit
				                        .getHeadingRadians()
				                        - wave
				                                .heaviestSnapshot()
				                                .getBullet()
				                                .getHeadingRadians()

				                );

				log
				        .debug("Heading diff: "
				                + BigDecimal
				                        .valueOf(
				                                angleOffset)
				                        .setScale(
				                                1,
				                                BigDecimal.ROUND_HALF_UP)
				                        .doubleValue());

				// Trace the bullet back to its origin

				Point2D
				        .Double geSnap =

				        new Vector(

				                TacticManager
				                        .normalizeDegrees(TacticManager
				                                .toCompassAngle(hit
				                                        .getHeading())

				                                + 180),
				                TacticManager
				                        .bulletSpeed(hit
				                                .getPower())
				                        * (now - wave
				                                .getFireTime()))

				                .project(new Point2D.Double(
				                        hit
				                                .getX(),
				                        hit
				                                .getY()));

				log
				        .debug("Origin diff: "
				                + geSnap
				                        .distance(wave
				                                .getPosition()));

			}

			// Every gun learns from the hit position with the bin it held when the wave was built.
			applyBulletHit(
			        wave,
			        hit);
		}
	}

	/**
	 * Finds the wave a real bullet belongs to.
	 * 
	 * @param hit
	 * @return
	 */
	private ShadowWave findWave(
	        Bullet hit)
	{
		// Position and time are refreshed here because the bullet events can arrive before act has
		// run this tick.
		myPosition =
		        robot
		                .getPositionLog()
		                .getPosition();

		now =
		        robot
		                .getTime()
		;

		final Point2D
		        .Double
		        hitPoint =

		new Point2D
		        .Double(

		        hit
		                .getX(),
		        hit
		                .getY()

		);

		for (Iterator i = waves
		        .iterator(); i
		        .hasNext();)
		{
			ShadowWave snap =
			        (ShadowWave) i
			                .next();

			List attack =

			snap
			        .getSnapshots();

			for (Iterator iterator =

			attack
			        .iterator(); iterator
			        .hasNext();)
			{
				VirtualBullet v =
				        (VirtualBullet) iterator
				                .next();

				// ensure power same

				if (Math
				        .abs(hit
				                .getPower()
				                - v
				                        .getBullet()
				                        .getPower()) < 0.01)
				{
					// ensure location close enough

					if (Math
					        .abs(

					        snap
					                .getSpeed()
					                * (now
					                        - snap
					                                .getFireTime())
					                - hitPoint

					        .distance(snap
					                .getPosition())) < 20)
					{
						return snap;
					}
				}

			}
		}

		return null;
	}

	/**
	 * Increases the wall mass, more when hitting fast.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public final void onHitWall(
	        HitWallEvent event)
	{
		super
		        .onHitWall(event);

		double wallRed =
		        1
		;

		// Above velocity 1 the weight grows by the velocity, so a hit at full speed adds 8 instead
		// of 1.
		if (robot
		        .getVelocity() > 1)
		{
			wallRed =

			1
			        * robot
			                .getVelocity();
		}

		Constants.wallMass +=

		wallRed;

		log
		        .info("Increased wall mass by "
		                + wallRed
		                + " to "
		                + Constants.wallMass);
	}

	/**
	 * Registers a wave for a detected enemy shot
	 * <p>
	 * The gun with the best score aims the virtual bullet of the wave; a
	 * second, mirrored bullet is added when more shots per wave are configured.
	 * 
	 * @param event
	 *            The detected shot
	 */
	public final void handle(
	        TargetFiredEvent event)
	{
		// A shot reported at time 0 is ignored.
		if (event
		        .getTime() == 0)
			return;

		EnemyTarget enemy =

		event
		        .getTarget();

		double wavePower =

		event
		        .getEnergyDrop()
		;

		List oldTypes =

		patternsFor(enemy
		        .getName());

		// Snapshots are taken up to the tick before the reported fire time.
		long indexOffset =
		        event
		                .getTime()
		                - 1;

		Hashtable segmentedPoints =

		(Hashtable) OrbitalNav
		        .segmentsByName
		        .get(enemy
		                .getName());

		Integer[] lastInfo =

		null;

		int[] indexes =

		null;

		if (segmentedPoints != null)
		{
			// retract recorded data

			for (long time =

			indexOffset; time >= 0 && lastInfo == null; time--)
			{
				if (segmentedPoints
				        .get(time) != null)

					lastInfo =

					(Integer[]) segmentedPoints
					        .get(time);
			}

			if (lastInfo != null)
			{
				// populate

				indexes =

				new int[lastInfo.length];

				for (int i = 0; i < lastInfo.length; i++)
				{
					indexes[i] =

					lastInfo[i];
				}

			}
		}

		// Without any recorded snapshot for this enemy no wave is created.
		if (lastInfo != null)
		{
			double bestScore =

			0;

			// find info based on previous configuration

			Gun best =

			null;

			int bestIndex =

			0;

			for (int i = 0; i < oldTypes
			        .size(); i++)
			{
				Gun t =

				(Gun) oldTypes
				        .get(i);

				int seg =

				indexes[i];

				SegmentedSurfer ss =

				new SegmentedSurfer(
				        robot,
				        enemy);

				ss
				        .setBulletPower(wavePower);

				// transform appropriately

				int projected =

				t
				        .decodeIndex(
				                seg,
				                ss);

				indexes[i] =

				projected;

				// Ties go to the later gun, and the first gun is taken even with a zero score.
				if (best == null ||

				t
				        .getScore(projected) >= bestScore)
				{
					bestScore =

					t
					        .getScore(projected);

					best =

					t
					;

					bestIndex =

					projected;
				}
			}

			Point2D.Double source =

			enemy
			        .positionAtTime(event
			                .getTime());

			ShadowWave wave =

			new ShadowWave(
			        source,
			        enemy,
			        robot,
			        wavePower,
			        event
			                .getTime());

			// attach a segmentation point

			wave
			        .attachBullet(
			                null,
			                false,
			                indexes,
			                best,
			                bestIndex);

			// aim from the source at our position at fire time

			Vector offsetVector =

			Vector.betweenRadians(

			source,

			robot
			        .getPositionLog()
			        .snapshotAt(
			                event
			                        .getTime())
			        .getPosition()

			);

			// record an ideal bin directly

			int bin =

			best
			        .getMaxIndex(bestIndex);

			// The escape range is split into bin-count slices; with a 0.8 radian range and 33 bins
			// each slice is about 0.048 radians.
			double divisions =

			2 * wave
			        .maxEscapeAngle()
			        / best
			                .getBinCount();

			// The offset points at the middle of the chosen slice, measured from minus the escape
			// angle and signed by the wave direction.
			double offset =

			wave
			        .getDirection()
			        * (divisions
			                * bin

			        -

			        wave
			                .maxEscapeAngle()

			        + divisions / 2);

			offsetVector
			        .rotate(offset);

			Bullet baseBullet =

			new Bullet(
			        offsetVector
			                .getDirection(),
			        source.getX(),
			        source.getY(),
			        wavePower,
			        enemy
			                .getName(),
			        null,
			        true,
			        bulletCounter++);

			// With one shot per wave the bullet weighs 1; otherwise 0.51 with its mirror at 0.49.
			VirtualBullet virtual =

			new VirtualBullet(
			        robot,
			        baseBullet,

			        0.51

			);

			if (Constants.shotsPerWave == 1)
			{
				virtual =

				new VirtualBullet(
				        robot,
				        baseBullet,
				        1);
			}

			wave
			        .getSnapshots()
			        .add(virtual);

			event
			        .setBullet(baseBullet);

			if (Constants.shotsPerWave > 1)
			{
				Bullet baseBullet2 =

				new Bullet(
				        wave
				                .getMirroredAngle(),
				        source.getX(),
				        source.getY(),
				        wavePower,
				        enemy
				                .getName(),
				        null,
				        true,
				        bulletCounter++);

				VirtualBullet virtual2 =

				new VirtualBullet(
				        robot,
				        baseBullet2,

				        0.49

				);

				wave
				        .getSnapshots()
				        .add(virtual2);

				// The mirrored bullet replaces the first one on the event, so the event ends with
				// the last bullet.
				event
				        .setBullet(baseBullet2);
			}

			waves
			        .add(wave);
		}

	}

	/**
	 * Clean up
	 */
	@Override
	public final void reset()
	{
		now =
		        robot
		                .getTime()
		;

		pruneWaves();

		// Reset keeps the same per-tick bookkeeping as steer so waves and snapshots do not go
		// stale while inactive.
		recordAngles();

		decayWallMass();
	}

	/**
	 * Threat of an enemy. With more than three opponents, an enemy other than
	 * the current target is rated by the damage of its hits in the last 300
	 * ticks and by its distance.
	 * 
	 * @param c
	 * @return
	 */
	protected final double threatOf(
	        EnemyTarget c)
	{
		double threatFactor =

		300 / TacticManager.getCoolingTime(

		3);

		// With three or fewer opponents, or for the current target, the threat is a constant.
		if (robot
		        .getOthers() > 3
		        && !c
		                .equals(
		                        robot
		                                .getState()))
		{
			// check all hitBullets for badness

			now =
			        robot
		                .getTime();

			double inLast = 0;

			double timeHorizon =

			300
			;

			List hitEvents =

			c
			        .getHitByBulletEvents()
			;

			for (Iterator iterator =

			hitEvents
			        .iterator(); iterator
			        .hasNext();)
			{
				HitByBulletEvent h =

				(HitByBulletEvent) iterator
				        .next();

				if (h.getTime() > now - timeHorizon)
				{
					// Each hit in the window is weighted by the part of the 300 ticks still ahead
					// of it, so a fresh hit counts most.
					inLast +=

					TacticManager.bulletDamage(h
					        .getPower())
					        *

					(timeHorizon - now + h
					        .getTime())
					        /
					        timeHorizon;
				}
			}

			// The sum grows with distance, so far enemies that hit recently get a higher threat;
			// no hits give zero threat.
			threatFactor =

			inLast
			        * robot
			                .getPositionLog()
			                .getPosition()
			                .distance(
			                        c.getPosition())
			        /
			        Constants.fieldDiagonal;
		}

		return threatFactor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "OrbitalAGWSNav";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isApplicable()
	{
		if (robot
		        .getPositionLog()
		        .getEnergy() < Constants.lowEnergy) return false;

		EnemyTarget current =

		robot
		        .getState();

		// squash tactic when there are too many enemies

		int enemies =

		robot
		        .getOthers();

		if (enemies > Constants.maxOrbitOpponents)
			return false;

		// calculate toughness

		if (getDamageRate() > 1) return false;

		if (current != null

		&& getDamageTakenRate(current.getName()) > Constants.maxDamageTakenRate

		)
			return false;

		return true;
	}

	/**
	 * Makes sure the fire lock tactic is the current one.
	 */
	protected final void selectRadar()
	{
		TacticManager manager =

		TargetingRobot
		        .getRadarManager();

		// When no tactic is current, none is selected here.
		if (manager
		        .getCurrent() != null

		&& !manager
		        .getCurrent()
		        .getClass()
		        .equals(
		                FireLockRadar.class)

		)
		{
			manager
			        .selectTactic(
			                FireLockRadar.class);
		}
	}

}
