package cre.intelligence;

import robocode.HitByBulletEvent;

/**
 * Contains information about a target's proximity when they are
 * hit by a bullet. HitRecords are contained in HitPatterns.
 */
public final class HitRecord {

	/**
	 * Holds one hit taken by this robot, with the enemy distance, the value passed in as coolTime
	 * and a score. It has no setters, so the fields are fixed after construction.
	 */
	@Override
	public String toString() {
		return String.format("Hit [event=%s, distance=%s, coolTime=%s, score=%s]", event, distance, coolTime, score);
	}

	public HitByBulletEvent getEvent() {
		return event;
	}

	public double getDistance() {
		return distance;
	}

	public double getCoolTime() {
		return coolTime;
	}

	public double getScore() {
		return score;
	}

	public HitRecord(final HitByBulletEvent event, final double distance, final double coolTime, final double score) {
		this.event = event;
		this.distance = distance;
		this.coolTime = coolTime;
		this.score = score;
	}

	/**
	 * Blocks construction without values.
	 */
	private HitRecord(){};

	private HitByBulletEvent event;
	private double distance;
	private double coolTime;
	private double score;
}
