package cre.targeting;

import robot.targeting.FactorWeight;
import robot.targeting.Wave;

import java.awt.geom.Point2D;

/**
 * A guess-factor gun: picks a segment of its data for a Target and learns, per segment, where
 * the target went within the escape angle of a wave.
 */
public interface Gun {
	/**
	 * The segment the target's current readings fall into.
	 */
	public int getCurrentIndex(Target target);

	/**
	 * The segment recorded before a shot, with what is known only at the shot read anew.
	 */
	public int decodeIndex(int index, Target target);

	/**
	 * How well the segment has foretold the waves it learned from, 0 to 1.
	 */
	public double getScore(int index);

	/**
	 * The best bin of the segment.
	 */
	public int getMaxIndex(int index);

	/**
	 * The same bin count for every segment.
	 */
	public int getBinCount();

	/**
	 * BinnedGun returns the segment's own array, so writing to it changes what the gun has
	 * learned.
	 */
	public double[] getBinValues(int index);

	/**
	 * The value in the bin getMaxIndex picks.
	 */
	public double getMaxValue(int index);

	/**
	 * Learns from a wave that reached its target at the given time.
	 */
	public void recordWave(long time, Wave wave, int index);

	/**
	 * Learns from a bullet of the wave that hit at the given point.
	 */
	public void recordWave(Point2D.Double hit, Wave wave, int index);

	/**
	 * Share of the learned waves that the best bin foretold, weighted by their number.
	 */
	public FactorWeight getHitRate();
}
