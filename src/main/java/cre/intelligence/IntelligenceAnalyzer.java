/*
 * Measures, for one enemy, how its movement responds to bullets. update walks the NavTracker's
 * patterns against the target's VirtualBullet events to count opportunities, attempts and dodges,
 * then turns each new HitByBulletEvent into a HitRecord and chains records close in time into
 * HitPatterns. The two factor getters reduce those counters and chains to weighted values, and
 * reset starts a new window at the snapshot's current time.
 */
package cre.intelligence;

import robot.targeting.EnemyTarget;
import robot.targeting.FactorWeight;
import robot.targeting.StateSnapshot;
import cre.config.Constants;
import app.targeting.TacticManager;
import app.targeting.VirtualBullet;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import robocode.HitByBulletEvent;

/**
 * Provides specialized logic solely for the purpose of deriving
 * usable information out of hit-by-bullet and pattern data
 * for a given robot.
 */
public final class IntelligenceAnalyzer {
	/**
	 * A bullet counts as dodged when an acceleration pattern starts within this many ticks after
	 * its fire time; it also scales the dodge rate.
	 */
	private static long maxDodgeWindow=4;
	private static long bulletMergeWindow=5;
	private static long minPatternSize=3;

	/**
	 * Emptying recordedBullets means hit events the target still holds are recorded again on the
	 * next update.
	 */
	public void reset() {
		windowStart = selfInfo.getTime();
		lastHitTime = 0;
		lastEndTime = 0;
		lastSignificantTime = 0;
		opportunities = 0;
		attempts = 0;
		dodges = 0;
		
		recordedBullets = new ArrayList();
		hitPatterns = new LinkedList();
	}

	public void update() {
		if (navHistory.getLastPattern() != null && navHistory.getLastPattern().getEnd().longValue() != lastHitTime) {
			Iterator patternIterator = navHistory.getPatterns().iterator();
			// The skip below stops at the first pattern starting at or after windowStart or
			// lastHitTime, or at the last pattern.
			NavPattern pattern;

			// Skip patterns that precede the analysis window
			for (pattern = (NavPattern) patternIterator.next(); pattern.getStart() < windowStart && pattern.getStart() < lastHitTime && patternIterator.hasNext();) {
				pattern = (NavPattern) patternIterator.next();
			}
			Iterator hitIterator = robot.getHitEvents().iterator();
			if (hitIterator.hasNext()) {
				VirtualBullet event = (VirtualBullet) hitIterator.next();
				while (event.getFireTime() < windowStart && hitIterator.hasNext()) {
					event = (VirtualBullet) hitIterator.next();
				}
				// Only bullets fired after lastSignificantTime add opportunities, so bullets
				// counted in an earlier update are not counted again.
				while (event.getFireTime() < lastEndTime && hitIterator.hasNext()) {
					event = (VirtualBullet) hitIterator.next();
					if (event.getFireTime() > lastSignificantTime)
						opportunities++;
				}
				// Each acceleration pattern starting after lastHitTime is an attempt; one starting
				// after the current bullet's fire time consumes that bullet and is a dodge if it
				// starts at most maxDodgeWindow ticks later, so with a bullet fired at 50 a
				// pattern starting at 53 dodges and one at 56 does not.
				while (true) {
					if (pattern.getType() == NavPattern.TYPE_ACCELERATION && pattern.getStart() > lastHitTime) {
						attempts++;
						if (event != null && pattern.getStart() > event.getFireTime()) {
							// Pattern started after the bullet was fired
							if (pattern.getStart() <= event.getFireTime() + maxDodgeWindow) {
								// Started within dodge window, counts as a dodge
								dodges++;
							}
							// Fast forward to next bullet no matter what
							if (hitIterator.hasNext()) {
								event = (VirtualBullet) hitIterator.next();
								if (event.getFireTime() > lastSignificantTime)
									opportunities++;
							}
						}
					}
					if (!patternIterator.hasNext())
						break;
					
					pattern = (NavPattern) patternIterator.next();
				}
				lastHitTime = pattern.getStart();
				lastEndTime = pattern.getEnd();

				while (hitIterator.hasNext()) {
					event = (VirtualBullet) hitIterator.next();
					if (event.getFireTime() > lastSignificantTime)
						opportunities++;
				}

				if (event != null)
					lastSignificantTime = event.getFireTime();
			}
		}

		for (Iterator bulletIterator = robot.getHitByBulletEvents().iterator(); bulletIterator.hasNext();) {
			HitByBulletEvent event = (HitByBulletEvent) bulletIterator.next();
			if (recordedBullets.contains(event.getBullet()))
				continue;

			double coolTime = TacticManager.getCoolingTime(event.getPower());
			Point2D.Double enemyPos;
			double distance;
			HitRecord hit;

			// Falls back to the target's own estimate when the tracker has no position at or
			// before the hit time.
			if ((enemyPos = navHistory.positionAt(event.getTime())) == null) {
				enemyPos = robot.positionAtTime(event.getTime());
			}
			distance = selfInfo.snapshotAt(event.getTime()).getPosition().distance(enemyPos);
			double travelTime = (distance / TacticManager.bulletSpeed(event.getPower()));
			// This uses our average velocity over the 5 ticks before the estimated fire time,
			// which is the hit time minus travelTime. The product with the cooling time is
			// cancelled by the /coolTime in the next step, so the score becomes
			// (travelTime/10)*(|v|/6).
			double shotFearScore = coolTime * (travelTime / 10.0) * (Math.abs(selfInfo.averageVelocity(event.getTime() - (long) travelTime - 5, event.getTime() - (long) travelTime)) / 6.0);
			// For example, travel time 30 and average absolute velocity 3 give a stored score of 3
			// * 0.5 = 1.5.
			hit = new HitRecord(event, distance, coolTime, shotFearScore / coolTime);
			recordedBullets.add(event.getBullet());
			boolean added = false;
			if (hitPatterns.size() > 0) {
				// estTime shifts the hit time by the distance change since the chain's last hit
				// over this bullet's velocity; with chain end 110, a hit at 113 and estTime 1 give
				// 114, within 110 + 5, so the hit joins the chain.
				double estTime = (hit.getDistance() - ((HitPattern) hitPatterns.getLast()).getLastHit().getDistance()) / hit.getEvent().getVelocity();

				if (((HitPattern) hitPatterns.getLast()).getEnd() + bulletMergeWindow >= hit.getEvent().getTime() + estTime) {
					((HitPattern) hitPatterns.getLast()).addHit(hit);
					added = true;
				}
			}
			if (added == false) {
				hitPatterns.add(new HitPattern(hit));
			}
		}
	}

	/**
	 * Dodges per opportunity and dodge-window tick, divided by attempts per tick of the window
	 * ending at lastEndTime; 2 dodges over 5 opportunities give 0.1, 10 attempts over 100 ticks
	 * give 0.1, so the factor is 1.0 with the attempt count 10 as weight.
	 */
	public FactorWeight getBulletDodgeFactor() {
		if (opportunities == 0)
			return new FactorWeight(0.0, 0.0);
		
		double dodgePercent = (double) dodges / ((double) opportunities * maxDodgeWindow);
		double window = (double) lastEndTime - Math.max(windowStart, selfInfo.getTime() - Constants.MAX_HISTORY);
		// A last pattern that ends at or before the window start leaves no window to measure.
		if (window <= 0)
			return new FactorWeight(0.0, 0.0);
		double decelPercent = (double) attempts / window;

		if (decelPercent == 0.0)
			return new FactorWeight(0.0, 0.0);

		return new FactorWeight(dodgePercent / decelPercent, attempts);
	}

	/**
	 * Each chain's score counts in proportion to its hits over minPatternSize and the sum is
	 * divided by all hits counted, so one chain of 6 hits scoring 2 gives 4 / 6, about 0.67, with
	 * weight 6.
	 */
	public FactorWeight getMovementFactor() {
		double factor = 0;
		double weight = 0;

		for (Iterator patternIterator = hitPatterns.iterator(); patternIterator.hasNext();) 
		{
			HitPattern pattern = (HitPattern) patternIterator.next();
			// Patterns smaller than minPatternSize are ignored.
			if (pattern.getHits().size() < minPatternSize)
				continue;

			factor += pattern.getScore() * (double) pattern.getHits().size() / (double) minPatternSize;
			weight += (double) pattern.getHits().size();
		}
		if (weight == 0)
			return new FactorWeight(0.0, 0.0);

		return new FactorWeight(factor / weight, weight);
	}

	private IntelligenceAnalyzer() { }

	public IntelligenceAnalyzer(final EnemyTarget robot, final NavTracker navHistory, final StateSnapshot selfInfo) {
		this.robot = robot;
		this.navHistory = navHistory;
		this.selfInfo = selfInfo;

		recordedBullets = new ArrayList();
		hitPatterns = new LinkedList();
	}

	private long windowStart;
	private long lastHitTime;
	private long lastEndTime;
	private long lastSignificantTime;
	private int opportunities;
	private int attempts;
	private int dodges;
	private EnemyTarget robot;
	private NavTracker navHistory;
	private StateSnapshot selfInfo;
	private List recordedBullets;
	private LinkedList hitPatterns;
}
