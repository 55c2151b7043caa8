package cre.targeting;

/**
 * Speeding up, keeping the speed or slowing down: the speed against its average over the last
 * ticks.
 */
public final class Acceleration extends Axis {
	public Acceleration() {
		super(new double[] { -0.5, 0.5 });
	}

	protected double read(final Target target) {
		// Positive while speeding up. Speed 8 against an average of 6 gives 2, which reaches both
		// limits: segment 2.
		return Math.abs(target.getVelocity()) - target.getAverageVelocity(4);
	}
}
