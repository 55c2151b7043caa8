package cre.targeting;

import robot.targeting.Vector;
import cre.config.Defaults;
import app.targeting.TacticManager;
import app.targeting.TargetingRobot;

import java.awt.geom.Point2D;
import java.util.List;

import robocode.Rules;

/**
 * Motion prediction and movement choice after Robocode's movement rules, and, as an instance, our
 * robot as the gun of one enemy sees it, so that the enemy's guns can be segmented on us.
 * <p>
 * Positions are predicted with math radians (counter-clockwise from east); the movement choice
 * takes and gives math degrees, as the navigation tactics use them.
 */
public final class SegmentedSurfer implements Target {
	private TargetingRobot robot;
	private Target enemy;
	/**
	 * Stays 0 until set, so FirePower reads segment 0 before the first setBulletPower.
	 */
	private double bulletPower;

	public SegmentedSurfer(final TargetingRobot robot, final Target enemy) {
		this.robot = robot;
		this.enemy = enemy;
	}

	/**
	 * Position after t ticks on a straight line.
	 */
	public static Point2D.Double predictLinearPosition(final long t, final Point2D.Double position, final double heading,
			final double speed) {
		// Math radians: heading π/2 at speed 8 for 10 ticks adds 80 to y.
		return new Point2D.Double(position.x + Math.cos(heading) * speed * t, position.y + Math.sin(heading) * speed * t);
	}

	/**
	 * Position after t ticks on a circle, the heading turning by turnRate radians each tick; a
	 * negative t looks back along the same circle.
	 */
	public static Point2D.Double predictArcPosition(final long t, final Point2D.Double position, final double heading,
			final double speed, final double turnRate) {
		// A zero turn rate would divide by zero in the radius.
		if (turnRate == 0)
			return predictLinearPosition(t, position, heading, speed);
		// Signed radius: speed 8 turning 0.1 rad per tick gives 80. A negative speed or turn rate
		// flips the side of the circle.
		double radius = speed / turnRate;
		double end = heading + turnRate * t;
		// Integral of (cos h, sin h) * speed as h grows by turnRate per tick. x takes the sine
		// difference and y the negated cosine difference.
		return new Point2D.Double(position.x + radius * (Math.sin(end) - Math.sin(heading)),
				position.y + radius * (Math.cos(heading) - Math.cos(end)));
	}

	/**
	 * Ticks needed to brake from the given speed to a stop.
	 */
	public static int segmentIndex(final double speed) {
		// Rules.DECELERATION is 2, so speed 8 needs 4 ticks and 7 also needs 4 (ceil 3.5).
		return (int) Math.ceil(Math.abs(speed) / Rules.DECELERATION);
	}

	/**
	 * Speed after the given ticks of reversing: braking to a stop, then speeding up the other way.
	 */
	public static double nextVelocity(final double speed, final long ticks) {
		double velocity = speed;
		// A speed of 0 counts as not positive, so reversing from a stop speeds up forward.
		int direction = (speed > 0) ? -1 : 1;
		int brake = segmentIndex(speed);
		for (long i = 1; i <= ticks; i++) {
			// Braking snaps to 0 once within one step, never passing zero. From 8 over 6 ticks: 6,
			// 4, 2, 0, -1, -2.
			if (i <= brake)
				velocity = (Math.abs(velocity) <= Rules.DECELERATION) ? 0 : velocity + direction * Rules.DECELERATION;
			else
				velocity = TacticManager.clampAbs(velocity + direction * Rules.ACCELERATION, Rules.MAX_VELOCITY);
		}
		return velocity;
	}

	/**
	 * The part of the speed still going along the first heading after a target has turned at its
	 * full turn rate for the given ticks.
	 */
	public static double predictArcAngle(final double velocity, final long step) {
		// The turn rate falls with speed. At 8 it is 4 degrees a tick, so after 10 ticks 8 * cos
		// 40° ≈ 6.13. Past 90 degrees the result turns negative.
		return velocity * Math.cos(Rules.getTurnRateRadians(velocity) * step);
	}

	/**
	 * Movement toward the navigation vector: the heading to take, and a speed that is negative
	 * to back up, of length 1 when no turn is left.
	 */
	public static Vector applySmartTurn(final double heading, final Vector navigation, final Defaults defaults) {
		double turn = TacticManager.normalizeDegrees(navigation.getDirection() - heading);
		double sign = 1;
		// Backing up is the shorter turn when the goal lies behind.
		if (Math.abs(turn) > defaults.rightAngle) {
			turn = TacticManager.normalizeDegrees(turn + defaults.halfArc);
			sign = -1;
		}
		// Only the part of the speed that points at the goal is of use while turning.
		return new Vector(heading + turn, sign * Math.cos(Math.toRadians(turn)));
	}

	/**
	 * Movement toward the pursuit vector, at up to full speed.
	 */
	public static Vector smartTurn(final double heading, final Vector pursuit) {
		Vector movement = applySmartTurn(heading, pursuit, new Defaults());
		// Scales the -1..1 speed to full speed 8; the sign, backing up, is kept.
		movement.setDistance(movement.getDistance() * Rules.MAX_VELOCITY);
		return movement;
	}

	/**
	 * Movement toward the navigation vector, which holds the forces already; when they cancel it
	 * out, the total force alone sets the way.
	 */
	public static Vector chooseMovement(final double heading, final Vector navigation, final Vector totalForce,
			final List forceVectors) {
		// A zero-length navigation vector has no usable direction.
		if (navigation.getDistance() == 0)
			return smartTurn(heading, totalForce);
		return smartTurn(heading, navigation);
	}

	public String getName() {
		return robot.getName();
	}

	public long getTime() {
		return robot.getTime();
	}

	public Point2D.Double getPosition() {
		return robot.getPosition();
	}

	public double getVelocity() {
		return robot.getVelocity();
	}

	public double getAverageVelocity(final long time) {
		return robot.getAverageVelocity(time);
	}

	public long getTicksSinceStopped() {
		return robot.getTicksSinceStopped();
	}

	public double getEnergy() {
		return robot.getEnergy();
	}

	public double getHeadingRadians() {
		return robot.getHeadingRadians();
	}

	public double getMovementHeading() {
		return robot.getMovementHeading();
	}

	public Point2D.Double getPredictedAt(final long time) {
		return robot.getPredictedAt(time);
	}

	public Point2D.Double getAimPoint() {
		return robot.getAimPoint();
	}

	public void setAimPoint(final Point2D.Double value) {
		robot.setAimPoint(value);
	}

	public Point2D.Double getPositionAtTime(final long time) {
		return robot.getPositionAtTime(time);
	}

	public boolean isActive() {
		// A robot with exactly 0 energy counts as not active.
		return robot.getEnergy() > 0;
	}

	/**
	 * Our bearing from the enemy, relative to the enemy's heading.
	 */
	public double getBearingOffset() {
		Point2D.Double from = enemy.getPosition();
		Point2D.Double to = robot.getPosition();
		// atan2(dx, dy) is a compass bearing, clockwise from north like Robocode headings, unlike
		// the math radians of the predictions.
		return TacticManager.normalizeRadians(Math.atan2(to.x - from.x, to.y - from.y) - enemy.getHeadingRadians());
	}

	public double getDistance() {
		// Here the enemy is the observer, so distance runs from it to us.
		return enemy.getPosition().distance(robot.getPosition());
	}

	public double getBulletPower() {
		return bulletPower;
	}

	/**
	 * FirePower reads this at every call, so set it before asking for segments.
	 */
	public void setBulletPower(final double bulletPower) {
		this.bulletPower = bulletPower;
	}
}
