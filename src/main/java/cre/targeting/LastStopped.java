package cre.targeting;

/**
 * Ticks since the target last stood still.
 */
public final class LastStopped extends Axis {
	public LastStopped() {
		// Four segments: under 8 ticks, 8 to 20, 20 to 45, 45 and more.
		super(new double[] { 8, 20, 45 });
	}

	protected double read(final Target target) {
		return target.getTicksSinceStopped();
	}
}
