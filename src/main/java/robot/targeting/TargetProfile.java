/*
 * Captures one enemy's name and the factor and weight pairs that EnemyTarget estimates for bullet
 * dodging and movement prediction, in a Serializable form. The constructor copies every value
 * once, and afterwards the values are only read through getters. Equality and hashing use the name
 * alone, so two profiles of the same enemy with different estimates are equal.
 */
package robot.targeting;

import java.io.Serializable;

/**
 * Encapsulates a serializable enemy profile.
 */
public final class TargetProfile implements Serializable {
	private String name;
	private double bulletDodgeFactor;
	private double bulletDodgeWeight;
	private double movementPredictorFactor;
	private double movementPredictorWeight;
	
	/**
	 * Creates a new TargetProfile for the provided EnemyTarget.
	 * 
	 * @param enemyTarget
	 */
	public TargetProfile(final EnemyTarget enemyTarget) {
		this.name = enemyTarget.getName();
		// Each estimate call returns a FactorWeight, whose factor and weight are unpacked into
		// plain doubles, so the profile keeps no reference to it.
		final FactorWeight bulletDodgeFactorWeight = enemyTarget.estimateBulletDodging();
		this.bulletDodgeFactor = bulletDodgeFactorWeight.getFactor();
		this.bulletDodgeWeight = bulletDodgeFactorWeight.getWeight();
		final FactorWeight movementPredictorFactorWeight = enemyTarget.estimateMovementPrediction();
		this.movementPredictorFactor = movementPredictorFactorWeight.getFactor();
		this.movementPredictorWeight = movementPredictorFactorWeight.getWeight();
	}
	
	@Override //Object
	public final String toString() {
		final StringBuffer returnString = new StringBuffer();
		// %3.2f prints each double with two decimals, for example 0.456 becomes 0.46.
		returnString.append(String.format("TargetProfile [name=%s, bulletDodgeFactor=%3.2f, bulletDodgeWeight=%3.2f, movementPredictorFactor=%3.2f, movementPredictorWeight=%3.2f]", this.name,
			this.bulletDodgeFactor, this.bulletDodgeWeight, this.movementPredictorFactor, this.movementPredictorWeight));
		return returnString.toString();
	}

	@Override //Object
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the name feeds the hash, matching equals; a null name hashes to 31.
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

	@Override //Object
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TargetProfile other = (TargetProfile) obj;
		// A null name equals only another null name.
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		return true;
	}

	/**
	 * Gets the name
	 * 
	 * @return the name
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Gets the bulletDodgeFactor
	 * 
	 * @return the bulletDodgeFactor
	 */
	public final double getBulletDodgeFactor() {
		return this.bulletDodgeFactor;
	}

	/**
	 * Gets the bulletDodgeWeight
	 * 
	 * @return the bulletDodgeWeight
	 */
	public final double getBulletDodgeWeight() {
		return this.bulletDodgeWeight;
	}

	/**
	 * Gets the movementPredictorFactor
	 * 
	 * @return the movementPredictorFactor
	 */
	public final double getMovementPredictorFactor() {
		return this.movementPredictorFactor;
	}

	/**
	 * Gets the movementPredictorWeight
	 * 
	 * @return the movementPredictorWeight
	 */
	public final double getMovementPredictorWeight() {
		return this.movementPredictorWeight;
	}
}
