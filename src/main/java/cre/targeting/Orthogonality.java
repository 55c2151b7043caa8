package cre.targeting;

/**
 * How square the target stands to the observer's heading.
 */
public final class Orthogonality extends Axis {
	public Orthogonality() {
		super(new double[] { 0.35, 0.7 });
	}

	protected double read(final Target target) {
		// Folds the bearing: 0 head-on or straight away, 1 square. A bearing of 30 degrees gives
		// 0.5, the middle segment.
		return Math.abs(Math.sin(target.getBearingOffset()));
	}
}
