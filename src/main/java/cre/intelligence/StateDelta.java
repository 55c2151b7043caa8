/*
 * Holds how a target's state changed over a span of ticks, with the span length; NavTracker stores
 * these per tick or per gap and matches them with sameAs to find runs of constant change.
 */
package cre.intelligence;

public final class StateDelta {

	@Override
	public String toString() {
		return String.format("Delta [time=%s, headingRad=%s, speed=%s, energy=%s, damageFrom=%s, ramDamageFrom=%s, scanTime=%s]", time, headingRad, speed, energy, damageFrom, ramDamageFrom, scanTime);
	}

	/**
	 * Deltas match when spans and speed changes are equal; a non-zero speed change decides alone
	 * and heading change is compared only when speed change is zero, so speed -2 with heading 0.1
	 * matches speed -2 with heading 0. Energy, damage and scanTime are ignored, and bit comparison
	 * makes 0.0 and -0.0 differ.
	 */
	public boolean sameAs(StateDelta obj) {
		if (this == obj)
			return true;
		if (obj == null){
			return false;
		}
		if (time != obj.time){
			return false;
		}
		if (Double.doubleToLongBits(speed) != Double.doubleToLongBits(obj.speed))
			return false;
		else if (speed != 0)
			return true;

		if (Double.doubleToLongBits(headingRad) != Double.doubleToLongBits(obj.headingRad))
			return false;

		return true;
	}

	public long getTime() {
		return time;
	}
	public void setTime(final long timeRelative) {
		this.time = timeRelative;
	}
	public double getHeadingRad() {
		return headingRad;
	}
	public void setHeadingRad(final double headingDelta) {
		this.headingRad = headingDelta;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(final double speedDelta) {
		this.speed = speedDelta;
	}
	public void setEnergy(final double energyDelta) {
		this.energy = energyDelta;
	}
	public void setDamageFrom(final double damageDelta) {
		this.damageFrom = damageDelta;
	}
	public void setRamDamageFrom(final double ramDamageDelta) {
		this.ramDamageFrom = ramDamageDelta;
	}
	public long getScanTime() {
		return scanTime;
	}
	public void setScanTime(final long scanTime) {
		this.scanTime = scanTime;
	}

	private long time;			//ticks covered by this delta
	private double headingRad;	//heading change over the covered ticks
	private double speed;
	private double energy;		//energy change
	private double damageFrom;	//bullet damage change
	private double ramDamageFrom;		//ram damage change
	private long scanTime;		//time of scan, used by predicted deltas
}
