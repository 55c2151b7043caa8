package cre.targeting;

import robot.targeting.TargetInfo;

/**
 * A robot as a gun sees it: what TargetInfo tells of it, plus whether it is alive, its
 * bearing from the observer and the power of the bullets aimed at it.
 */
public interface Target extends TargetInfo {
	/**
	 * SegmentedSurfer counts a robot alive while its energy is above zero.
	 */
	public boolean isActive();

	/**
	 * Bearing of the target from the observer, in radians relative to the observer's heading.
	 */
	public double getBearingOffset();

	/**
	 * Distance between the observer and the target.
	 */
	public double getDistance();

	/**
	 * Power of the bullet aimed at this target.
	 */
	public double getBulletPower();

	/**
	 * FirePower rereads this every call, so it must be set before the segments are asked for.
	 */
	public void setBulletPower(double bulletPower);
}
