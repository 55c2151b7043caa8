/*
 * Rebuilds a target's movement tick by tick from its scan history and finds runs of constant
 * change. recordHistory pairs history entries from newest back to the first pair already recorded,
 * storing single-tick StateDeltas under their end time and filling longer gaps with predicted
 * per-tick deltas and positions; after each pair, extendPattern lengthens the last NavPattern or
 * buildPatterns finds new ones. The query methods read the tables this builds.
 */
package cre.intelligence;

import robot.targeting.EnemyTarget;
import app.targeting.TacticManager;
import cre.targeting.SegmentedSurfer;

import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps track of deltas of an EnemyTarget's history, which
 * provide a concise overview of their movements over time.
 */
public final class NavTracker {
	/**
	 * The robot whose history is tracked.
	 */
	private EnemyTarget robot;

	/**
	 * Physical positions of this robot, keyed by time.
	 */
	private Hashtable positions;

	/**
	 * Lookup for all slice deltas logged. Keys are the
	 * times at which each delta ends.
	 */
	private Hashtable deltas;
	
	/**
	 * List of all patterns found for this robot.
	 */
	private LinkedList patterns;

	/**
	 * Time of the most recently processed tick whose recorded or predicted velocity was zero; 0
	 * until one is seen.
	 */
	private long lastStopTime;
	
	/**
	 * Lookup for counts of each heading delta seen by this
	 * Robot.
	 */
	private Hashtable velocityCounts;
	
	/**
	 * Per-tick heading changes recognised as turning, keyed
	 * by the speed at which they occur.
	 */
	private static Hashtable decayTable;
	static{
		// Entries are rounded to four places so BigDecimal.equals in predictDeltas, which also
		// compares scale, can match a per-tick heading change rounded the same way.
		decayTable=new java.util.Hashtable();
		decayTable.put(new Integer(1), new BigDecimal(0.161442956).setScale(4,BigDecimal.ROUND_HALF_UP));
		decayTable.put(new Integer(2), new BigDecimal(0.148352986).setScale(4,BigDecimal.ROUND_HALF_UP));
		decayTable.put(new Integer(3), new BigDecimal(0.135263017).setScale(4,BigDecimal.ROUND_HALF_UP));
		decayTable.put(new Integer(4), new BigDecimal(0.122173048).setScale(4,BigDecimal.ROUND_HALF_UP));
		decayTable.put(new Integer(5), new BigDecimal(0.109083078).setScale(4,BigDecimal.ROUND_HALF_UP));
		decayTable.put(new Integer(6), new BigDecimal(0.095993109).setScale(4,BigDecimal.ROUND_HALF_UP));	
		decayTable.put(new Integer(7), new BigDecimal(0.082903139).setScale(4,BigDecimal.ROUND_HALF_UP));
		decayTable.put(new Integer(8), new BigDecimal(0.06981317).setScale(4,BigDecimal.ROUND_HALF_UP));
	}

	public NavTracker(final EnemyTarget robot) {
		this.robot = robot;
		velocityCounts = new Hashtable();
		deltas = new Hashtable();
		patterns = new LinkedList();
		positions = new Hashtable();
	}

	public void recordHistory() {
		LinkedList predictions = robot.getHistory();
		EnemyTarget p = null;
		EnemyTarget p2 = null;

		// iterate through all physical slices
		for (Iterator slice = predictions.descendingIterator(); slice.hasNext();) {
			// The first element only seeds p; each later step pairs the newer slice p2 with the
			// next older one p.
			if(p==null){
	          p=(EnemyTarget)slice.next();
	          continue;
			}
			p2=p;
			// if the highest value we hit is also in the deltas list, we've been here before
			if (deltas.get(p2.getTimestamp()) != null) {
				// A newer slice whose time already keys a delta was handled in an earlier call, so
				// the walk stops and older slices are left alone.
				return;
			}
			p = (EnemyTarget) slice.next();

			// The older slice's position is stored before any prediction, because each predicted
			// position builds on the position of the tick before.
			positions.put(p.getTimestamp(), p.getPosition());

			// initialize a new delta object and get its elements from the physical differences between the physical slices
			StateDelta delta = new StateDelta();
			delta.setTime(p2.getTimestamp() - p.getTimestamp());
			// Rounding the heading change to four places lets equal turns compare equal in sameAs
			// and in the turning lookup.
			delta.setHeadingRad(new BigDecimal(TacticManager.normalizeRadians(p2.getMovementHeading() - p.getMovementHeading())).setScale(4,BigDecimal.ROUND_HALF_UP).doubleValue());
			delta.setSpeed(p2.getVelocity() - p.getVelocity());
			delta.setEnergy(p2.getEnergy() - p.getEnergy());
			delta.setDamageFrom(p2.getDamageFrom() - p.getDamageFrom());
			delta.setRamDamageFrom(p2.getRamDamageFrom() - p.getRamDamageFrom());
			
			if (delta.getTime() == 1) {
				// simply save this up in the main deltas table
				deltas.put(p2.getTimestamp(), delta);
				countVelocity(delta.getHeadingRad());
				if (p2.getVelocity() == 0)
					lastStopTime = p2.getTimestamp();
			} else {
				// Explode this delta to simulate what might have happened between scans.
				List deltaSplicer1 = new ArrayList();
				// deltaSplicer1 is set to the very list just built, so sameDeltas holds after a
				// single round: predictDeltas runs once for the gap delta, writes any per-tick
				// deltas itself, and whatever it returns (nothing, or the gap delta with its scan
				// time set) is stored below.
				List deltaSplicer2 = null;

				deltaSplicer1.add(delta);
				while (!sameDeltas(deltaSplicer1, deltaSplicer2)) {
					deltaSplicer2 = new ArrayList();
					for (Iterator splitterIterator = deltaSplicer1.iterator(); 
							splitterIterator.hasNext();) 
					{
						StateDelta splitDelta = (StateDelta) splitterIterator.next();
						deltaSplicer2.addAll(predictDeltas(p, splitDelta));
					}
					
					deltaSplicer1 = deltaSplicer2;
				}
				for (Iterator deltaIterator = deltaSplicer2.iterator(); deltaIterator.hasNext();) {
					StateDelta pDelta = (StateDelta) deltaIterator.next();
					deltas.put(pDelta.getScanTime(), pDelta);
				}
			}
			// Stored after prediction so the scanned position replaces the predicted one at the
			// newer slice's tick.
			positions.put(p2.getTimestamp(), p2.getPosition());
			extendPattern();
		}
	}
	
	private void countVelocity(final double velocity) {
		Integer count = ((Integer) velocityCounts.get(new Double(velocity)));
		if (count == null)
			count = new Integer(1);
		else 
			count = new Integer(count.intValue() + 1);
		
		velocityCounts.put(new Double(velocity), count);
	}

	/**
	 * Predicts the ticks between the older slice pEnd and the end of delta, writing per-tick
	 * deltas and positions straight into the tables via this.deltas; the local list named deltas
	 * returns only a delta that could not be split.
	 */
	private List predictDeltas(final EnemyTarget pEnd, final StateDelta delta) {
		List deltas = new ArrayList();

		// Deltas from past ticks:
		long deltaStart = pEnd.getTimestamp() + 1;
		long deltaEnd = pEnd.getTimestamp() + delta.getTime();

		// Check whether the speed change matches the predicted velocity over this span
		if (SegmentedSurfer.nextVelocity(pEnd.getVelocity(), delta.getTime()) == pEnd.getVelocity() + delta.getSpeed()) {
			// When the speed change equals SegmentedSurfer.nextVelocity over the span, speed steps
			// against the sign of the old velocity, by 2 per tick through accelEnd and by 1
			// afterwards, with the heading change spread evenly over the ticks.
			long accelEnd = pEnd.getTimestamp() + SegmentedSurfer.segmentIndex(pEnd.getVelocity());
			int direction = (pEnd.getVelocity() > 0) ? -1 : 1;
			double headingRad = delta.getHeadingRad() / delta.getTime();
			double heading = pEnd.getMovementHeading();
			double speed = pEnd.getVelocity();
			long i = deltaStart;
			
			for (; i <= accelEnd && i <= deltaEnd; i++) {
				StateDelta predDelta = new StateDelta();
				predDelta.setTime(1); predDelta.setSpeed(2 * direction); speed += predDelta.getSpeed();
				predDelta.setHeadingRad(headingRad); heading += predDelta.getHeadingRad();
				this.deltas.put(i, predDelta);
				// Without turning the position moves straight along the old heading, otherwise
				// along an arc from the updated heading; either way it needs the position of the
				// tick before.
				if (delta.getHeadingRad() == 0)
					positions.put(i, SegmentedSurfer.predictLinearPosition(1, (Point2D.Double) positions.get(i - 1), pEnd.getMovementHeading(), speed));
				else
					positions.put(i, SegmentedSurfer.predictArcPosition(1, (Point2D.Double) positions.get(i - 1), heading, speed, headingRad));
				if (speed == 0) {
					lastStopTime = i;
				}
			}
			for (; i <= deltaEnd; i++) {
				StateDelta predDelta = new StateDelta();
				predDelta.setTime(1); predDelta.setSpeed(1 * direction); speed += predDelta.getSpeed();
				predDelta.setHeadingRad(headingRad); heading += predDelta.getHeadingRad();
				this.deltas.put(i, predDelta);
				if (delta.getHeadingRad() == 0)
					positions.put(i, SegmentedSurfer.predictLinearPosition(1, (Point2D.Double) positions.get(i - 1), pEnd.getMovementHeading(), speed));
				else
					positions.put(i, SegmentedSurfer.predictArcPosition(1, (Point2D.Double) positions.get(i - 1), heading, speed, headingRad));
				if (speed == 0) {
					lastStopTime = i;
				}
			}
		} else {
			// Check if this is acceleration
			double predVelocity = new BigDecimal(delta.getSpeed() / delta.getTime()).setScale(4,BigDecimal.ROUND_HALF_UP).doubleValue();
			// A per-tick speed change of size 1 or 2, after rounding to four places, is treated as
			// steady acceleration below; anything else is tested as a pure turn.
			if (Math.abs(predVelocity) != 2 && Math.abs(predVelocity) != 1) {
				// Check if this is turning
				BigDecimal heading = new BigDecimal(delta.getHeadingRad() / delta.getTime()).setScale(4,BigDecimal.ROUND_HALF_UP);
				Iterator velocityIt = decayTable.keySet().iterator();
				
				while (velocityIt.hasNext()) {
					Integer velocity = (Integer) velocityIt.next();
					
					// A turn is recognised when the rounded per-tick heading change matches a
					// table entry in size; its ticks then get zero speed change, the signed
					// heading change, and arc positions at the speed that keys the entry.
					if (((BigDecimal) decayTable.get(velocity)).equals(heading.abs())) {
						// Good, its just turning
						long i = pEnd.getTimestamp();
						double headingLoc = pEnd.getMovementHeading();

						for (int step = 0; step < delta.getTime(); step++) {
							StateDelta pDelta = new StateDelta();
							pDelta.setTime(1);
							pDelta.setHeadingRad(heading.doubleValue()); headingLoc += pDelta.getHeadingRad();
							this.deltas.put(++i, pDelta);
							positions.put(i, SegmentedSurfer.predictArcPosition(1, (Point2D.Double) positions.get(i - 1), headingLoc, velocity.intValue(), heading.doubleValue()));
							countVelocity(pDelta.getHeadingRad());
						}

						return deltas;
					}
				}

				// An unexplained gap is returned whole, tagged with the time it ends, so
				// recordHistory stores it as one multi-tick delta.
				delta.setScanTime(pEnd.getTimestamp() + delta.getTime());
				deltas.add(delta);
				return deltas;
			}

			// Nope, was acceleration
			long i = deltaStart;
			// Steady acceleration: every tick gets the same rounded speed change and an equal
			// share of the heading change.
			double speed = pEnd.getVelocity();
			double heading = pEnd.getMovementHeading();
			double headingRad = delta.getHeadingRad() / delta.getTime();
			
			for (; i <= deltaEnd; i++) {
				StateDelta pDelta = new StateDelta();
				pDelta.setTime(1);
				pDelta.setSpeed(predVelocity); speed += pDelta.getSpeed();
				pDelta.setHeadingRad(headingRad); heading += pDelta.getHeadingRad();
				this.deltas.put(i, pDelta);
				if (delta.getHeadingRad() == 0)
					positions.put(i, SegmentedSurfer.predictLinearPosition(1, (Point2D.Double) positions.get(i - 1), pEnd.getMovementHeading(), speed));
				else
					positions.put(i, SegmentedSurfer.predictArcPosition(1, (Point2D.Double) positions.get(i - 1), heading, speed, headingRad));
				if (speed == 0) {
					lastStopTime = i;
				}
			}
		}
		
		return deltas;
	}
	
	private static boolean sameDeltas(final List deltas1, final List deltas2) {
		if (deltas1 == null) 
			if (deltas2 == null)
				return true;
			else
				return false;
		else if (deltas2 == null)
			return false;

		if (deltas1.size() != deltas2.size())
			return false;
		
		for (int i = 0; i < deltas1.size(); i++)
			if (!((StateDelta) deltas1.get(i)).sameAs((StateDelta) deltas2.get(i)))
				return false;

		return true;
	}
	
	/**
	 * Continues the last pattern one tick at a time while each following delta matches the
	 * single-tick delta at its end; if deltas remain, buildPatterns searches from the pattern's
	 * end, or from 0 when there is no pattern.
	 */
	private void extendPattern() {
		long lastPred = 0;
		NavPattern pattern = null;
		Iterator patternIt = patterns.descendingIterator();
		Iterator deltaIt;
		SortedSet availDeltas;

		if (patternIt.hasNext()) {
			pattern = (NavPattern) patternIt.next();
			lastPred = pattern.getEnd().longValue();
		}

		availDeltas = new TreeSet(deltas.keySet());
		deltaIt = availDeltas.tailSet(new Long(lastPred + 1)).iterator();

		while (deltaIt.hasNext()) {
			if (pattern != null) {
				StateDelta lastDelta = (StateDelta) deltas.get(lastPred);
				
				// Loop through deltas from end of previous pattern to add to pattern
				while (deltaIt.hasNext() && lastDelta != null && lastDelta.getTime() <= 1 && lastDelta.sameAs((StateDelta) deltas.get(deltaIt.next()))) {
					// The test consumes the iterator's next delta, so the first mismatch is
					// skipped here and read again only by buildPatterns.
					pattern.setEnd(new Long(++lastPred));
				}
				
				if (!deltaIt.hasNext())
					continue;
			}
			
			// Deltas remain, go search for patterns
			buildPatterns(new Long(lastPred));
			break;
		} 
	}
	
	/**
	 * A run starts when two consecutive single-tick deltas match under sameAs and ends at the
	 * first mismatch, so speed changes of -2 keyed at 10, 11 and 12 followed by 0 at 13 give a run
	 * from 10 to 12.
	 */
	private void buildPatterns(final Long startSlice) {
		long patternStart = startSlice.longValue();
		long patternEnd = startSlice.longValue();
		boolean inPattern = false;
		SortedSet set = new TreeSet(deltas.keySet());
		Iterator it = set.tailSet(startSlice).iterator();
		StateDelta lastDelta = null;
		StateDelta delta = null;

		// Try to find a pattern
		while (it.hasNext()) {
			Long pTs = (Long) it.next();
			delta = (StateDelta) deltas.get(pTs);
			if (lastDelta != null && lastDelta.getTime() <= 1) {
				if (lastDelta.sameAs(delta)) {
					if (inPattern == false)
						patternStart = pTs.longValue() - 1;
					patternEnd = pTs.longValue();
					inPattern = true;
				}
				else {
					if (inPattern == true) {
						// Pattern has ended, add it to list
						addPattern(patternStart, patternEnd, lastDelta);
					}
					inPattern = false;
				}
				lastDelta = delta;
			} else {
				lastDelta = delta;
			}
		}
		
		// Add trailing
		if (inPattern == true)
			addPattern(patternStart, patternEnd, delta);
	}

	/**
	 * A run whose first and last deltas share a non-zero speed change becomes an acceleration
	 * pattern; otherwise, if their heading changes agree, an angular-velocity pattern taking
	 * delta's heading change; a run with neither is dropped.
	 */
	private void addPattern(final long patternStart, final long patternEnd, final StateDelta delta) {
		NavPattern pattern;
		StateDelta start = (StateDelta) deltas.get(patternStart);
		StateDelta end = (StateDelta) deltas.get(patternEnd);
		
		// Constant non-zero speed delta qualifies an acceleration pattern
		if ((start.getSpeed() == end.getSpeed()) && (start.getSpeed() != 0)) {
			pattern = new NavPattern(NavPattern.TYPE_ACCELERATION, new Long(patternStart), new Long(patternEnd));
			pattern.setAcceleration(new Double(end.getSpeed()));
			patterns.add(pattern);
		} else if (start.getHeadingRad() == end.getHeadingRad()) {
			pattern = new NavPattern(NavPattern.TYPE_ANG_VELOCITY, new Long(patternStart), new Long(patternEnd));
			pattern.setAngVelRad(new Double(delta.getHeadingRad()));
			patterns.add(pattern);
		}
	}
	
	/**
	 * The last pattern counts as current only if it ends within 3 ticks of the newest delta's
	 * time: ending at 97 with newest delta 100 returns it, ending at 96 returns null.
	 */
	public NavPattern getLastPattern() {
		if (patterns.size() == 0)
			return null;
		NavPattern pattern = (NavPattern) patterns.get(patterns.size() - 1);
		// Only return if current
		long end = pattern.getEnd().longValue();
		long last = ((Long) new TreeSet(deltas.keySet()).tailSet(new Long(end)).last()).longValue();
		
		return (end >= last - 3) ? pattern : null;
	}

	/**
	 * Returns the position stored at time or else at the nearest earlier tick, and null when none
	 * exists down to time 0.
	 */
	public Point2D.Double positionAt(final long time) {
		// Walk back to the most recent recorded position
		long t = time;
		Point2D.Double pos;
		
		while ((pos = (Point2D.Double) positions.get(t)) == null && t >= 0) {
			t--;
		}
		
		return pos;
	}

	/**
	 * Rebuilds past velocities from the newest history entry by subtracting each delta's per-tick
	 * speed change, newest first, and averages their absolute values with the current one; at time
	 * 100 with ticks 3, velocity 8 and speed changes of +1 keyed at 100 and 99, velocities 8, 7
	 * and 6 average to 7.
	 */
	public double averageAbsVelocity(final long ticks) {
		EnemyTarget p = (EnemyTarget) robot.getHistory().peekLast();
		long endTime = robot.getTimestamp() - ticks;
		SortedSet set = new TreeSet(deltas.keySet());
		Long[] keys = (Long[]) set.tailSet(new Long(endTime)).toArray(new Long[0]);
		double offset = p.getVelocity();
		double avgOffset = p.getVelocity();
		int total = 1;
		
		for (int i = keys.length - 1; i >= 0; i--) {
			long time = keys[i].longValue();
			StateDelta pDelta = (StateDelta) deltas.get(time);
			double velocity = pDelta.getSpeed() / (double) pDelta.getTime();
			
			for (long step = 1; step <= pDelta.getTime() && time - step > endTime; step++) {
				offset -= velocity;
				avgOffset += Math.abs(offset);
				total++;
			}
		}
		
		return avgOffset / (double) total;
	}

	public long getLastStopTime() {
		return lastStopTime;
	}

	public List getPatterns() {
		return patterns;
	}
}
