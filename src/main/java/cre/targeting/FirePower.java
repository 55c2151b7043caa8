package cre.targeting;

/**
 * Power of the bullet aimed at the target, known only when it is fired.
 */
public final class FirePower extends Axis {
	public FirePower() {
		// Three segments: under 1.5, 1.5 to below 2.5, and 2.5 up.
		super(new double[] { 1.5, 2.5 });
	}

	/**
	 * Read anew each time: the power is set just before it is asked for.
	 */
	public int getSegment(final Target target) {
		// Skips the per-tick cache of Axis.getSegment.
		return segmentOf(read(target));
	}

	protected double read(final Target target) {
		return target.getBulletPower();
	}
}
