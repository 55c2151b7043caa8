package app.nav;

import robot.targeting.EnemyTarget;
import robot.targeting.GravityPoint;
import robot.targeting.Vector;
import cre.config.Constants;
import app.targeting.Tactic;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import cre.targeting.SegmentedSurfer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Orbits the current target, pushed by wall, enemy and center forces.
 */
public class Nav extends Tactic
{
	/**
	 * Own position at the start of the current action
	 */
	protected Point2D.Double myPosition;

	/**
	 * Own compass heading
	 */
	protected double myHeading;

	/**
	 * Vectors pushing nav all over the battlefield
	 */
	protected List forceVectors;

	/**
	 * the total force acting upon nav
	 */
	protected Vector totalForce;

	/**
	 * The direction to orbit the target
	 */
	protected int orbitDirection = 1;

	/**
	 * The final movement order
	 */
	protected Vector movement;

	/**
	 * History of damage taken rates per enemy name
	 */
	private Hashtable angleHistories;

	/**
	 * Creates the navigation for the robot.
	 */
	public Nav(final TargetingRobot robot)
	{
		super(robot);

		setRobot(robot);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRobot(TargetingRobot robot)
	{
		super.setRobot(robot);

		robot.registerTactic(0, this);
		robot.registerTactic(1, this);
		robot.registerTactic(2, this);
		robot.registerTactic(5, this);
		robot.registerTactic(6, this);
		robot.registerTactic(7, this);
		robot.registerTactic(8, this);

		angleHistories = new Hashtable();
	}

	/**
	 * Onward.
	 */
	@Override
	public void act()
	{
		// Position and heading are taken once per action; every force below uses these values.
		this.myPosition = robot.getPositionLog().getPosition();
		this.myHeading = TacticManager.toCompassAngle(robot.getHeading());

		// The list is rebuilt each action and also feeds chooseMovement and paint.
		forceVectors = new ArrayList();

		recordAngles();

		steer();

		robot.setTurnRadarLeft(45);
	}

	/**
	 * Main method of movement. Steer clear of walls.
	 */
	protected void steer()
	{
		Vector pursuit = new Vector(myHeading, 1);

		if (robot.getState() != null)
		{
			EnemyTarget c = robot.getState();

			// where should we go?

			Point2D.Double predicted = c.getPredictedAt(robot.getTime() + 5);

			// compute the direction to the target and project

			Vector myRelation = Vector.betweenDegrees(myPosition, predicted);

			// The target's position five ticks ahead is offset sideways by the orbit angle to
			// produce an orbit point, not a direct approach.
			double angle = myRelation.getDirection() + Constants.orbitAngle * this.orbitDirection;

			double distance = Constants.farRange;

			Vector offset = new Vector(angle, distance);

			Point2D.Double end = offset.project(predicted);

			Vector d = Vector.betweenDegrees(myPosition, end);

			// The pursuit length is capped at maxPursuitDistance.
			d.setDistance(Math.min(Constants.maxPursuitDistance, d.getDistance()));

			pursuit = d;
		}

		robot.setPursuitVector(pursuit);

		Vector navigation = new Vector(pursuit);

		robot.setNavigationVector(navigation);

		totalForce = wallForce();

		robot.setEvasionVector(totalForce);

		// compute enemy based combo force

		Vector opponentForce = enemyForce();

		totalForce.add(opponentForce);

		totalForce.add(centerForce());

		navigation.add(totalForce);

		// Reverse the orbit when the forces push against the pursuit

		if (robot.getState() != null && totalForce.getDistance() > pursuit.getDistance()
				&& Math.abs(TacticManager.normalizeDegrees(totalForce.getDirection() - pursuit.getDirection()))
						> Constants.reverseAngle)
		{
			log.debug("changing orbitingDirection");

			// reverse

			this.orbitDirection = -this.orbitDirection;

		}

		movement = SegmentedSurfer.chooseMovement(this.myHeading, navigation, totalForce, forceVectors);

		// Only turn legal increments

		double turnAngle = TacticManager.normalizeDegrees(movement.getDirection() - this.myHeading);

		turnAngle = TacticManager.clampAbs(turnAngle, TacticManager.getMaxTurnRate(robot.getVelocity()));

		robot.setExpectedMovement(new Vector(turnAngle, movement.getDistance()));

		robot.setAhead(Math.abs(navigation.getDistance()) * Math.signum(movement.getDistance()));

		robot.setMaxVelocity(Math.abs(movement.getDistance()));

		robot.setTurnLeft(turnAngle);
	}

	/**
	 * Repulsion from the walls that are closer than the wall range
	 * 
	 * @return
	 */
	protected final Vector wallForce()
	{
		Vector force = new Vector(0, 0);

		// One vector object is reused for every wall; the list takes a copy of each wall's force.
		Vector wallVector = new Vector();

		double rightMargin = this.myPosition.getX();

		double leftMargin = Constants.fieldWidth - rightMargin;

		double upperMargin = this.myPosition.getY();

		double lowerMargin = Constants.fieldHeight - upperMargin;

		if (rightMargin < Constants.wallRange)
		{
			wallVector.setDistance(GravityPoint.gravityFor(rightMargin) * Constants.wallMass

			);

			wallVector.setDirection(0); // force is to the right

			force.add(wallVector);

			forceVectors.add(new Vector(wallVector));
		}

		if (leftMargin < Constants.wallRange)
		{
			wallVector.setDistance(GravityPoint.gravityFor(leftMargin) * Constants.wallMass

			);

			wallVector.setDirection(180); // force is to the left

			force.add(wallVector);

			forceVectors.add(new Vector(wallVector));
		}

		if (upperMargin < Constants.wallRange)
		{
			// set gravity

			wallVector.setDistance(GravityPoint.gravityFor(upperMargin) * Constants.wallMass

			);

			wallVector.setDirection(90); // force is up

			force.add(wallVector);

			forceVectors.add(new Vector(wallVector));
		}

		if (lowerMargin < Constants.wallRange)
		{
			// set gravity

			wallVector.setDistance(GravityPoint.gravityFor(lowerMargin) * Constants.wallMass

			);

			wallVector.setDirection(270); // force is down

			// An exact heading of 90 turns the push 5 degrees off so it is not head-on.
			if (this.myHeading == 90)
			{
				wallVector.setDirection(275); // force is nudge right
			}

			force.add(wallVector);

			forceVectors.add(new Vector(wallVector));
		}

		return force;
	}

	/**
	 * Repulsion from the enemies closer than the padding distance, taken from
	 * their predicted positions.
	 */
	protected final Vector enemyForce()
	{
		Vector force = new Vector(0, 0);

		// consider threats

		for (Iterator i = robot.getLiveTargets().values().iterator(); i.hasNext();)
		{
			EnemyTarget enemy = (EnemyTarget) i.next();

			// ignore far enemies

			if (enemy.getDistance() < Constants.enemyRange)
			{
				Vector enemyForce = new Vector();

				Point2D.Double predicted = enemy.getPredictedAt(robot.getTime() + 8);

				Vector heading = Vector.betweenDegrees(predicted, myPosition);

				// set gravity

				double gravity = GravityPoint.gravityFor(heading.getDistance());

				heading.setDistance(gravity);

				enemyForce = heading;

				force.add(enemyForce);

				forceVectors.add(enemyForce);
			}
		}

		return force;
	}

	/**
	 * Repulsion from the battlefield center when too close to it.
	 */
	protected final Vector centerForce()
	{
		Vector force = new Vector(0, 0);

		Point2D.Double center = new Point2D.Double(Constants.fieldWidth / 2, Constants.fieldHeight / 2);

		// The repulsion applies only inside centerRange of the center and is scaled by
		// centerMass.
		if (myPosition.distance(center) < Constants.centerRange)
		{
			Vector myRelation = Vector.betweenDegrees(center, myPosition);

			double gravity =
					GravityPoint.gravityFor(myRelation.getDistance()) * Constants.centerMass;

			myRelation.setDistance(gravity);

			force.add(myRelation);

			forceVectors.add(myRelation);
		}

		return force;
	}

	/**
	 * Records the damage taken rate of every active enemy
	 */
	private void recordAngles()
	{
		for (Iterator i = getStats().getAllStats().iterator(); i.hasNext();)
		{
			EnemyTarget t = (EnemyTarget) i.next();

			EnemyTarget enemy = (EnemyTarget) robot.getTargets().get(t.getName());

			// can't find any reading if dead

			if (enemy != null && enemy.isActive())
			{
				LinkedList history = null;

				if ((history =

						(LinkedList) this.angleHistories.get(t.getName())) == null)
				{
					this.angleHistories.put(t.getName(), history = new LinkedList());
				}

				// One rate is appended per action for each active enemy; histories are never
				// trimmed.
				history.add(new Double(getDamageTakenRate(t.getName())));

			}
		}
	}

	/**
	 * Draws the force vectors
	 * 
	 * @param g
	 */
	@Override
	public void paint(Graphics2D g)
	{
		g.setColor(Color.RED);

		int x = (int) robot.getX();

		int y = (int) robot.getY();

		// Nothing is drawn before the first action.
		if (forceVectors == null) return;

		for (Iterator i = forceVectors.iterator(); i.hasNext();)
		{
			Vector v = (Vector) i.next();

			g.drawLine(x, y, (int) (x + Math.cos(Math.toRadians(v.getDirection())) * v.getDistance()),

					(int) (y + Math.sin(Math.toRadians(v.getDirection())) * v.getDistance())

			);
		}
	}

	/**
	 * Clears the movement vectors of the robot.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public final void resume()
	{
		// clear state

		super.resume();

		robot.setPursuitVector((Vector) null);

		robot.setNavigationVector((Vector) null);

		robot.setExpectedMovement((Vector) null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "Nav";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isApplicable()
	{
		if (robot.getPositionLog().getEnergy() < Constants.lowEnergy) return false;

		EnemyTarget current = robot.getState();

		// squash tactic when there are too many enemies

		int enemies = robot.getLiveTargets().values().size();

		if (enemies > Constants.maxOrbitOpponents) return false;

		if (current != null && current.isMovementPredictor())

			return false;

		// calculate toughness

		if (getDamageRate() > 1) return false;

		if (current != null && getDamageTakenRate(current.getName()) > Constants.maxDamageTakenRate

		)

			return false;

		return true;
	}
}
