package app.nav;

import robot.targeting.EnemyTarget;
import robot.targeting.StateSnapshot;
import robot.targeting.Vector;
import cre.config.Constants;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import cre.targeting.SegmentedSurfer;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Iterator;

/**
 * Ram navigation algorithm.
 * <ul>
 * <li>Move towards the enemy if they are weak</li>
 * </ul>
 */

public class RamNav extends Nav
{

	/**
	 * Target being rammed
	 */
	private EnemyTarget target;

	/**
	 * Creates the ram navigation
	 * 
	 * @param robot
	 */
	public RamNav(final TargetingRobot robot)
	{
		super(robot);
		setRobot(robot);
	}

	/**
	 * Do Nav work.
	 */
	@Override
	final public void act()
	{
		super.act();
	}

	/**
	 * Moves straight at a weak current target, otherwise orbits like
	 * {@link Nav}.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected final void steer()
	{
		double direction = robot.getHeadingDeg();

		Vector pursuit = new Vector(direction, 1);

		target = robot.getState();

		if (target != null)
		{
			// A target with energy above the limit is orbited through the parent steer instead of
			// rammed.
			if (target.getEnergy() > Constants.maxChargeEnergy)
			{
				super.steer();

				return;
			}

			pursuit = computeRamVector(robot.getPositionLog(), target);

		}

		robot.setPursuitVector(pursuit);

		robot.setNavigationVector(pursuit);

		// Ramming uses no evasion vector, and no wall or enemy force is applied.
		robot.setEvasionVector((Vector) null);

		movement = SegmentedSurfer.smartTurn(direction, pursuit);

		double turnAngle = TacticManager.normalizeDegrees(movement.getDirection() - direction);

		turnAngle = TacticManager.clampAbs(turnAngle, TacticManager.getMaxTurnRate(robot.getVelocity()));

		robot.setExpectedMovement(new Vector(turnAngle, movement.getDistance()));

		robot.setAhead(Math.abs(pursuit.getDistance()) * Math.signum(movement.getDistance()));

		robot.setMaxVelocity(Math.abs(movement.getDistance()));

		robot.setTurnLeft(turnAngle);
	}

	/**
	 * Vector from the position of the snapshot to the enemy
	 * 
	 * @param snap
	 * @param enemy
	 * @return
	 */
	protected static Vector computeRamVector(

	StateSnapshot snap, EnemyTarget enemy)
	{
		Point2D.Double me = snap.getPosition();

		Point2D.Double enemyPosition = enemy.getPosition();

		Vector myRelation = new Vector(TacticManager.angleBetween(me, enemyPosition),

				me.distance(enemyPosition));

		return myRelation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getName()
	{
		return "RamNav";
	}

	/**
	 * Be careful. Don't end up killing him, and running yourself into a wall or 
	 * another robot.
	 */
	@Override
	public final boolean isApplicable()
	{
		EnemyTarget enemy = robot.getState();

		if (enemy == null) return false;

		// Ramming needs own energy above the limit and a target with no more energy than the
		// robot.
		if (robot.getPositionLog().getEnergy() < Constants.criticalEnergy) return false;

		// Bullet ram criteria

		if (enemy.getEnergy() > robot.getPositionLog().getEnergy())
		{
			// don't absorb

			return false;
		}

		// Survival rams

		if (enemy.getEnergy() > Constants.maxRamEnergy)
		{
			// don't risk death

			return false;
		}

		// don't take paths near other lively bots.

		Point2D.Double me = robot.getPositionLog().getPosition();

		double myDistance = me.distance(enemy.getPosition());

		double enemyBearing = TacticManager.angleBetween(me, enemy.getPosition());

		// make sure we don't ram other targets

		for (Iterator i = robot.getLiveTargets().values().iterator(); i.hasNext();)
		{
			EnemyTarget c = (EnemyTarget) i.next();

			if (c.equals(enemy)) continue;

			// Another enemy nearer than the target and within 60 degrees of its bearing would
			// block the path.
			if (me.distance(c.getPosition()) < myDistance

					&& Math.abs(TacticManager.normalizeDegrees(TacticManager.angleBetween(me, c.getPosition())

			- enemyBearing)) < 60)
			{
				return false;
			}
		}

		// Only targets within ramDistance are rammed.
		if (me.distance(enemy.getPosition()) > Constants.ramDistance) return false;

		return true;
	}

	/**
	 * Draws nothing
	 * 
	 * @param g2d
	 */
	@Override
	public final void paint(Graphics2D g2d)
	{

	}

}
