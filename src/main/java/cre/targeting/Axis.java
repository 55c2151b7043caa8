package cre.targeting;

/**
 * One reading of a Target, split into segments at fixed limits.
 */
public abstract class Axis {
	private double[] limits;
	/**
	 * Cache of the last reading, kept per target and tick.
	 */
	private Target lastTarget;
	private long lastTime;
	private int lastSegment;

	protected Axis(final double[] limits) {
		this.limits = limits;
	}

	/**
	 * The reading this axis takes of the target.
	 */
	protected abstract double read(Target target);

	public final int getSize() {
		// One more segment than limits: limits {150, 300, 500} give 4.
		return limits.length + 1;
	}

	/**
	 * The number of limits the reading reaches, 0 to getSize() - 1. Every gun asks for it, so it
	 * is read once per target and tick.
	 */
	public int getSegment(final Target target) {
		// Keyed by target identity and time: a second target or a new tick is read anew, and
		// switching targets every call reads every time.
		if (target != lastTarget || target.getTime() != lastTime) {
			lastSegment = segmentOf(read(target));
			lastTarget = target;
			lastTime = target.getTime();
		}
		return lastSegment;
	}

	protected final int segmentOf(final double value) {
		int segment = 0;
		// Limits must ascend. A value equal to a limit reaches it: with {150, 300, 500}, 300 gives
		// segment 2.
		while (segment < limits.length && value >= limits[segment])
			segment++;
		return segment;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
