/*
 * Segments the target's unsigned speed at the limits 1, 4 and 6.5.
 */
package cre.targeting;

/**
 * The target's speed.
 */
public final class Velocity extends Axis {
	public Velocity() {
		super(new double[] { 1, 4, 6.5 });
	}

	protected double read(final Target target) {
		return Math.abs(target.getVelocity());
	}
}
