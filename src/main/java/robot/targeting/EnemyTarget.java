package robot.targeting;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.Robot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import app.targeting.TacticManager;
import app.targeting.TargetFiredEvent;
import cre.config.Constants;
import cre.intelligence.Intelligence;
import cre.intelligence.NavPattern;
import cre.targeting.SegmentedSurfer;
import cre.targeting.Target;

/**
 * EnemyTarget records scanning information about an enemy target
 * 
 *
 */

public final class EnemyTarget implements Target, Serializable, Cloneable {

	/**
	 * The serialized form's version, fixed so that stored targets stay readable.
	 */
	private static final long serialVersionUID = -3436491522084226427L;

	/**
	 * Stored profile weight that must be exceeded before the profile is
	 * blended into the bullet dodge estimate.
	 */
	private static double DODGE_PROFILE_WEIGHT = 5;

	/**
	 * Live weight below which the bullet dodge estimate is blended with the
	 * stored profile, and the cap on the combined weight.
	 */
	private static double DODGE_WEIGHT_CAP = 30;

	/**
	 * Stored profile weight that must be exceeded before the profile is
	 * blended into the movement prediction estimate.
	 */
	private static double PREDICTION_PROFILE_WEIGHT = 3;

	/**
	 * Live weight below which the movement prediction estimate is blended with the stored
	 * profile, and the cap on the combined weight.
	 */
	private static double PREDICTION_WEIGHT_CAP = 20;

	/**
	 * Target fields
	 */
	private String name;
	private boolean active;
	private boolean primary;
	private long scanTime;
	private double bearing;
	private double bearingRadians;
	private double heading;
	private double headingRadians;
	private double energy;
	private double distance;
	private double speed;
	private int hits;
	private int firedAt;

	private int misses;
	private int aggressions;
	private double damageFrom;
	private double damageTo;
	private double ramDamageFrom;
	private double ramDamageTo;
	private List hitEvents;
	private List hitByBulletEvents;
	private List shotRecords;
	private Point2D.Double position;
	private Point2D.Double predicted;
	private LinkedList history;

	/**
	 * The nav pattern tells us which profile the enemy was using last.
	 */
	private NavPattern profileEstimate;
	/**
	 * Holds the last event of one of our bullets hitting this target.
	 */
	private BulletHitEvent lastBulletHit;

	/**
	 * Data box from previous encounters
	 */
	private TargetProfile profile;
	
	private double gunHeat;

	public EnemyTarget(String name) {
		this.name = name;
		this.active = false;
		this.primary = false;
		this.position = new Point2D.Double();
		this.hitEvents = new ArrayList();
		this.hitByBulletEvents = new ArrayList();
		this.shotRecords = new ArrayList();

		this.predicted = new Point2D.Double();
		this.history = new LinkedList();
	}

	// Updates this EnemyTarget object with whatever new information has been acquired. 
	public final TargetFiredEvent update(Robot iAmRobot, final ScannedRobotEvent scanInfo) {

		this.active = true;
		this.scanTime = scanInfo.getTime();
		this.bearing = scanInfo.getBearing();
		this.bearingRadians = scanInfo.getBearingRadians();
		this.heading = scanInfo.getHeading();
		this.headingRadians = scanInfo.getHeadingRadians();
		this.energy = scanInfo.getEnergy();
		this.distance = scanInfo.getDistance();
		this.speed = scanInfo.getVelocity();

		// The bearing is negated because the compass-style heading conversion counts angles the
		// other way from Robocode bearings.
		double angle = 0.0 - this.bearing;
		double absBearing = TacticManager.toCompassAngle(iAmRobot.getHeading()) + angle;
		Point2D.Double p = new Point2D.Double(this.distance * Math.cos(Math.toRadians(absBearing)),
		        this.distance * Math.sin(Math.toRadians(absBearing)));
		this.position.setLocation(iAmRobot.getX() + p.getX(), iAmRobot.getY() + p.getY());
		
		// Stores a clone with its own copy of position, because position is changed in place on
		// every scan and would otherwise alter past entries. The other list fields are still
		// shared.
		EnemyTarget clone = (EnemyTarget) this.clone();
		this.history.add(clone); // updating the target now that we scanned
		// Drops the oldest scan to keep the history within MAX_HISTORY.
		if (this.history.size() > Constants.MAX_HISTORY){
		    this.history.remove(0);
		}
		
        // asking the intel to see what the target profile was last
        this.profileEstimate = Intelligence.getLastNavPattern(this);

        // A shot is detected from the energy drop between the last two scans and dated by the scan
        // before those, so three entries are needed.
        if (this.history.size() > 2) {  // needs at least three scans

            EnemyTarget sLastScan = (EnemyTarget) this.history.get(this.history.size() - 2); // the previous scan

            // I am making sure that the target was not hit by bullet during
            // this tick.
            if (lastBulletHit != null && lastBulletHit.getEnergy() == this.energy) {
                return null;
            }

            // BigDecimal rounding to one decimal place removes floating-point noise. For example,
            // 3.0 - 1.9 becomes exactly 1.1 and can then be tested against the bullet power range.
            double enDrop = java.math.BigDecimal.valueOf(sLastScan.energy).subtract(
                    java.math.BigDecimal.valueOf(this.energy)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            
            // Only drops within the legal bullet power range count as a fired shot.
            if (enDrop >= Rules.MIN_BULLET_POWER && enDrop <= Rules.MAX_BULLET_POWER) {

                EnemyTarget preLast = (EnemyTarget) this.history.get(this.history.size() - 3); // the scan before the previous one

                // then we have the fire time, the enemy target and the bullet power for the firedEvent
                TargetFiredEvent firedEvent = new TargetFiredEvent(preLast.scanTime, this, enDrop);
                this.shotRecords.add(firedEvent);

                return firedEvent;
            }
        }
        return null;

    }

	/**
	 * Uses an arc when the last nav pattern has a nonzero angular velocity, and a straight line
	 * otherwise. It overwrites the stored predicted point each time.
	 */
	public final Point2D.Double getPredictedAt(final long time) {
        
		long factor = time - this.scanTime;
		
        // check if the instance variable that holds the target profile exists and if the angular velocity of that target profile is known
        if (profileEstimate != null && profileEstimate.getAngVelRad() != null && profileEstimate.getAngVelRad() != 0.0) {
            predicted = SegmentedSurfer.predictArcPosition(factor, position, TacticManager.toMathRadians(this.headingRadians),
                    speed, profileEstimate.getAngVelRad());
        } else {
            predicted = SegmentedSurfer.predictLinearPosition(factor, position, TacticManager.toMathRadians(this.headingRadians),
                    speed);
        }

		return this.predicted;
    }
     
	public final void onHitByBullet(final HitByBulletEvent hitByBulletEvent) {

		this.hitByBulletEvents.add(hitByBulletEvent);
        recordHitByBullet();
		addDamageFrom(TacticManager.bulletDamage(hitByBulletEvent.getPower()));
	}

	@Override
	public final String toString() {
        
		StringBuilder result =
				new StringBuilder(String.format("Target [name=%s, active=%s, primary=%s,"
						+ " scanTime=%s, bearingDeg=%s, bearingRad=%s, headingDeg=%s, headingRad=%s, energy=%s,"
						+ " distance=%s, speed=%s, hits=%s, firedAt=%s, misses=%s,"
						+ " aggressions=%s, damageFrom=%s, damageTo=%s, ramDamageFrom=%s,"
						+ " ramDamageTo=%s, position=%s]", name, active, primary, scanTime, bearing, bearingRadians,
						heading, headingRadians, energy, distance, speed, hits, firedAt, misses, aggressions,
						damageFrom, damageTo, ramDamageFrom, ramDamageTo, this.position));

		return result.toString();
	}

	@Override
	public final Object clone() {
		try {
			EnemyTarget e = (EnemyTarget) super.clone();
			e.position = (Point2D.Double) this.position.clone();
			return e;
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Identity is the name alone, matching equals, so hash-based collections treat scans of the
	 * same robot as one target.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EnemyTarget other = (EnemyTarget) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

    @Override
    public final double getHeadingRadians() {
        return headingRadians;
    }

    @Override
    public final double getMovementHeading() {
        return TacticManager.toMathRadians(headingRadians);
    }

	public final void recordHit() {
		this.hits++;
	}

	public final void recordShot() {
		this.firedAt++;
	}

	public final void recordMiss() {
		this.misses++;
	}

	public final void recordHitByBullet() {
		this.aggressions++;
	}

    public final void addDamageFrom(double damageFrom) {
        this.damageFrom += damageFrom;
    }

    public final void addDamageTo(double damageTo) {
        this.damageTo += damageTo;
    }

    /**
     * The argument is ignored; each call adds a fixed 0.6.
     */
    public final void addRamDamageFrom(double ramDamageFrom) {
        this.ramDamageFrom += Rules.ROBOT_HIT_DAMAGE;
    }

    public final void addRamDamageTo(double ramDamageTo) {
        this.ramDamageTo += Rules.ROBOT_HIT_DAMAGE;
    }

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final boolean isActive() {
		return this.active;
	}

	/**
	 * Always sets the target inactive, whatever the argument.
	 */
	public final void setActive(final boolean active) {
		this.active = false;
	}

	public final boolean isPrimary() {
		return this.primary;
	}

	public final void setPrimary(final boolean primary) {
		this.primary = primary;
	}

	public final long getTimestamp() {
		return this.scanTime;
	}

    public final long getTime() {
        return scanTime;
    }

	public final double getEnergy() {
		return this.energy;
	}

    public final double getDistance() {
        return this.distance;
    }

	public final double getVelocity() {
		return this.speed;
	}

	public final int getHits() {
		return this.hits;
	}

	public final int getFiredAt() {
		return this.firedAt;
	}

    public final int getMisses() {
        return misses;
    }

	public final double getDamageFrom() {
		return this.damageFrom;
	}

    public final double getDamageTo() {
        return damageTo;
    }

    public final double getRamDamageFrom() {
        return ramDamageFrom;
    }

	public final List getHitEvents() {
		return this.hitEvents;
	}

	public final List getHitByBulletEvents() {
		return this.hitByBulletEvents;
	}

	public final Point2D.Double getPosition() {
		return this.position;
	}

    public final Point2D.Double getAimPoint() {
        return predicted;
    }

    public final void setAimPoint(final Point2D.Double predicted) {
        this.predicted = predicted;
    }
    
    public final LinkedList getHistory() {
        return history;
    }
    
    
    /**
     * Walks from the newest scan back to the first one at or before the given time. If none is
     * that old, it returns the oldest scan's position; with no history, it returns the current
     * one.
     */
    public final Point2D.Double positionAtTime(final long time) {
        Point2D.Double temp = this.position;
        
        Iterator iter = this.history.descendingIterator();
        
        while (iter.hasNext()){
            
            EnemyTarget singleHistory = (EnemyTarget) iter.next();
            temp = singleHistory.position;
            if (singleHistory.getTime() <= time)
                break;
        }       

        return temp;
    }

    public final void onBulletHit(final BulletHitEvent bulletHitEvent) {

        this.lastBulletHit = bulletHitEvent;
    }

    public final boolean isBulletDodger() {
        
        boolean isBulletDodger = false;
        FactorWeight aggFactorWeight = estimateBulletDodging();
        // A target counts as a bullet dodger when the blended factor exceeds 1.5 with a weight of at
        // least 5.
        if (aggFactorWeight.getFactor() > 1.5 && aggFactorWeight.getWeight() >= 5) {
            isBulletDodger = true;
        }
        return isBulletDodger;
    }

    public final FactorWeight estimateBulletDodging() {

        double factor = 0;
        double weight = 0;

        // If we have a profile for this robot, check to see if we want to use it to statistically bias this reading
        if (this.profile != null) {
            factor = this.profile.getBulletDodgeFactor();
            weight = this.profile.getBulletDodgeWeight();
        }

        FactorWeight fw = Intelligence.getBulletDodgeFactor(this);
        double liveFactor = fw.getFactor();
        double liveWeight = fw.getWeight();

        // The stored profile is blended in only while live evidence is under DODGE_WEIGHT_CAP (30)
        // and the profile weight exceeds 5. Profile weight is capped so the total stays at most
        // 30. For example, with live 10 at weight 20 and profile 2 at weight 15, wSum = 10 and
        // factor = (2*10 + 10*20) / 30 ≈ 7.33.
        if (liveWeight < DODGE_WEIGHT_CAP && weight > DODGE_PROFILE_WEIGHT) {
            double wSum = Math.min(DODGE_WEIGHT_CAP - liveWeight, weight); // profile weight, capped so the total stays within the horizon
            factor = (factor * wSum + liveFactor * liveWeight) / (wSum + liveWeight);
            weight = wSum + liveWeight;
            return new FactorWeight(factor, weight);
        } else {
            return new FactorWeight(liveFactor, liveWeight);
        }
    }

    public final boolean isMovementPredictor() {
        boolean isMovementPredictor = false;
        FactorWeight motFactorWeight = estimateMovementPrediction();
        if (motFactorWeight.getFactor() > 0.8 && motFactorWeight.getWeight() >= 3) {
            isMovementPredictor = true;
        }
        return isMovementPredictor;
    }

    public final FactorWeight estimateMovementPrediction() {

        double factor = 0;
        double weight = 0;

        if (this.profile != null) {
            // The stored profile is discounted to 80% of its factor and weight before blending.
            factor = 0.80 * this.profile.getMovementPredictorFactor();
            weight = 0.80 * this.profile.getMovementPredictorWeight();
        }

        FactorWeight fw = Intelligence.getMovementPredicterFactor(this);
        double liveFactor = fw.getFactor();
        double liveWeight = fw.getWeight();

        // Same blending as estimateBulletDodging, with a cap of 20 and a threshold of 3. For example,
        // a live weight of 5 and a profile weight of 8 give wSum = min(15, 8) = 8 and a total
        // weight of 13.
        if (liveWeight < PREDICTION_WEIGHT_CAP && weight > PREDICTION_PROFILE_WEIGHT) {
            double wSum = Math.min(PREDICTION_WEIGHT_CAP - liveWeight, weight);
            factor = (factor * wSum + liveFactor * liveWeight) / (wSum + liveWeight);
            weight = wSum + liveWeight;
            return new FactorWeight(factor, weight);
        } else {
            return new FactorWeight(liveFactor, liveWeight);
        }
    }

    public final void setProfile(final TargetProfile profile) {
        this.profile = profile;
    }
    
   
    public final double getBulletPower() {
        return gunHeat;
    }
    
    public final void setBulletPower(final double bulletPower) {
        this.gunHeat = bulletPower;
    }

    @Override
    public final double getBearingOffset() {
        return this.bearingRadians;
    }

    @Override
    public final double getAverageVelocity(final long time) {
        return Intelligence.getAverageVelocity(this, time);
    }

    @Override
    public final long getTicksSinceStopped() {
        return (this.scanTime - Intelligence.getLastStopTime(this));
    }
    
    public final Point2D.Double getPositionAtTime(final long time) {
        
        Point2D.Double temp = this.position;
        
        // An exact scan time returns the live position object itself, not a copy.
        if (time == this.scanTime)
            return this.position;

        long factor = time - this.scanTime;
    
        if (profileEstimate != null && profileEstimate.getAngVelRad() != null && profileEstimate.getAngVelRad() != 0.0) {
            temp = SegmentedSurfer.predictArcPosition(factor, this.position,
                TacticManager.toMathRadians(this.headingRadians), this.speed, profileEstimate.getAngVelRad());
        } else {
            temp = SegmentedSurfer.predictLinearPosition(factor, this.position,
                           TacticManager.toMathRadians(this.headingRadians), this.speed);
        }
    
        return temp;
        
    }

}
