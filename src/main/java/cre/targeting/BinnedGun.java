package cre.targeting;

import robot.targeting.FactorWeight;
import robot.targeting.Wave;

import java.awt.geom.Point2D;

/**
 * A segmented guess-factor gun: the axes' readings of a Target pick a segment, and each segment
 * keeps a decaying histogram of guess-factor bins.
 */
public final class BinnedGun implements Gun {
	private int bins;
	private Axis[] axes;
	/**
	 * Depth of the rolling averages: the weight of what is known against one new wave.
	 */
	private float decay;
	private double[][] values;
	private double[] scores;
	private int hits;
	private int waves;

	public BinnedGun(final int bins, final Axis[] axes, final float decay) {
		this.bins = bins;
		this.axes = axes;
		this.decay = decay;
		// The segment count is the product of the axis sizes. Distance (4) and Velocity (4) give
		// 16 segments of bins bins each.
		int segments = 1;
		for (int i = 0; i < axes.length; i++)
			segments *= axes[i].getSize();
		values = new double[segments][bins];
		scores = new double[segments];
	}

	public int getCurrentIndex(final Target target) {
		int index = 0;
		for (int i = 0; i < axes.length; i++)
			index = index * axes[i].getSize() + axes[i].getSegment(target);
		return index;
	}

	public int decodeIndex(final int index, final Target target) {
		int[] segments = new int[axes.length];
		int rest = index;
		// Peels off the last axis first, mirroring the encoding in getCurrentIndex.
		for (int i = axes.length - 1; i >= 0; i--) {
			segments[i] = rest % axes[i].getSize();
			rest /= axes[i].getSize();
		}
		int decoded = 0;
		for (int i = 0; i < axes.length; i++) {
			// Only the FirePower segment is replaced by the current one; every other axis keeps
			// what was recorded.
			if (axes[i] instanceof FirePower)
				segments[i] = axes[i].getSegment(target);
			decoded = decoded * axes[i].getSize() + segments[i];
		}
		return decoded;
	}

	public double getScore(final int index) {
		return scores[index];
	}

	/**
	 * The fullest bin; the middle one, straight at the target, while the segment knows nothing.
	 */
	public int getMaxIndex(final int index) {
		// Strict > keeps the middle, or the earliest higher bin, on ties. An untouched segment of
		// zeros therefore aims straight on. With an even bin count this is the upper of the two
		// middle bins.
		int best = bins / 2;
		for (int i = 0; i < bins; i++) {
			if (values[index][i] > values[index][best])
				best = i;
		}
		return best;
	}

	public int getBinCount() {
		return bins;
	}

	public double[] getBinValues(final int index) {
		return values[index];
	}

	public double getMaxValue(final int index) {
		return values[index][getMaxIndex(index)];
	}

	public void recordWave(final long time, final Wave wave, final int index) {
		learn(index, wave.guessFactorAt(time));
	}

	public void recordWave(final Point2D.Double hit, final Wave wave, final int index) {
		learn(index, wave.guessFactor(hit));
	}

	/**
	 * Scores the segment by whether its best bin foretold the guess factor, then adds the guess
	 * factor to its histogram, spread over the neighbouring bins.
	 */
	private void learn(final int index, final double guessFactor) {
		// Maps -1..1 onto the bins: with 31 bins, 0 gives bin 15. A guess factor of 1 gives 31 and
		// is clamped to 30.
		int bin = Math.min(bins - 1, (int) ((guessFactor + 1) / 2 * bins));
		// A hit is judged against the best bin before this wave is learned, and a neighbouring bin
		// counts too.
		int hit = (Math.abs(getMaxIndex(index) - bin) <= 1) ? 1 : 0;
		hits += hit;
		waves++;
		// Rolling average: with decay 9, the old score weighs 9 and the new hit 1. It stays within
		// 0 to 1.
		scores[index] = (scores[index] * decay + hit) / (decay + 1);
		for (int i = 0; i < bins; i++)
			values[index][i] = (values[index][i] * decay + 1.0 / (1 + (i - bin) * (i - bin))) / (decay + 1);
	}

	public FactorWeight getHitRate() {
		// With no waves there is no rate, and the division by zero is avoided.
		if (waves == 0)
			return new FactorWeight(0.0, 0.0);
		return new FactorWeight((double) hits / waves, waves);
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(axes) + " / " + hits + " of " + waves;
	}
}
