package cre.targeting;

/**
 * Distance between the observer and the target.
 */
public final class Distance extends Axis {
	public Distance() {
		// Four segments: under 150, 150 to 300, 300 to 500, 500 and beyond.
		super(new double[] { 150, 300, 500 });
	}

	protected double read(final Target target) {
		return target.getDistance();
	}
}
