/*
 * Keeps one NavTracker and one IntelligenceAnalyzer per enemy name in static tables shared by all
 * callers, and routes queries to them. analyzeIntelligence must run for a name before either
 * factor getter, because only it creates analyzers; the other queries create a tracker on demand.
 * reset empties both tables but keeps lastTarget.
 */
package cre.intelligence;

import robot.targeting.EnemyTarget;
import robot.targeting.FactorWeight;
import robot.targeting.StateSnapshot;

import java.util.Hashtable;

/**
 * Facade class allowing higher-level Intelligence statistics
 * to be pulled from a target without the implementation specifics
 * getting in the way.
 */
public final class Intelligence {
	private static Hashtable navTrackers;
	private static Hashtable analyzers;
	/**
	 * Last primary target passed to analyzeIntelligence, used to notice a change of primary
	 * target.
	 */
	private static EnemyTarget lastTarget;
	
	static {
		navTrackers = new Hashtable();
		analyzers = new Hashtable();
	}
	
	public static void reset() {
		navTrackers.clear();
		analyzers.clear();
	}
	
	private static NavTracker getNavTracker(final EnemyTarget robot) {
		NavTracker tracker = ((NavTracker) navTrackers.get(robot.getName()));
		if (tracker == null) {
			tracker = new NavTracker(robot);
			navTrackers.put(robot.getName(), tracker);
		}
		return tracker;
	}
	
	/**
	 * With a null snapshot this only looks up, returning null for a name never analysed; the
	 * factor getters rely on that to detect a missing analyzeIntelligence call.
	 */
	private static IntelligenceAnalyzer getAnalyzer(final EnemyTarget robot, final StateSnapshot me) {
		IntelligenceAnalyzer analyzer = ((IntelligenceAnalyzer) analyzers.get(robot.getName()));
		
		if (analyzer == null && me != null) {
			analyzer = new IntelligenceAnalyzer(robot, getNavTracker(robot), me);
			analyzers.put(robot.getName(), analyzer);
		}
		return analyzer;
	}
	
	public static NavPattern getLastNavPattern(final EnemyTarget robot) {
		// History is recorded first so the pattern returned reflects the target's newest scans.
		NavTracker tracker;
		
		(tracker = getNavTracker(robot)).recordHistory();
		return tracker.getLastPattern();
	}

	public static void analyzeIntelligence(final EnemyTarget robot, final StateSnapshot me) {
		IntelligenceAnalyzer analyzer = getAnalyzer(robot, me);
		boolean newBattle = false;

		// Only a primary target is compared with lastTarget; switching to a different primary
		// resets the analyzer's window and counters before it updates, while non-primary targets
		// never reset it.
		if (robot.isPrimary()) {
			if (lastTarget == null || !robot.equals(lastTarget)) 
				newBattle = true;
			lastTarget = robot;
		}
		
		if (newBattle) 
			analyzer.reset();
		
		analyzer.update();
	}
	
	/**
	 * Throws if analyzeIntelligence has not yet run for this robot name.
	 */
	public static FactorWeight getBulletDodgeFactor(final EnemyTarget robot) {
		IntelligenceAnalyzer analyzer = getAnalyzer(robot, null);
		if (analyzer == null)
			throw new RuntimeException("Must call analyzeIntelligence(Target, NavInfo) before getBulletDodgeFactor()");
		
		return analyzer.getBulletDodgeFactor();
	}

	public static FactorWeight getMovementPredicterFactor(final EnemyTarget robot) {
		IntelligenceAnalyzer analyzer = getAnalyzer(robot, null);
		if (analyzer == null)
			throw new RuntimeException("Must call analyzeIntelligence(Target, NavInfo) before getMovementPredicterFactor()");
		
		return analyzer.getMovementFactor();
	}
	
	
	public static double getAverageVelocity(final EnemyTarget robot, final long ticks) {
		return getNavTracker(robot).averageAbsVelocity(ticks);
	}
	
	public static long getLastStopTime(final EnemyTarget robot) {
		return getNavTracker(robot).getLastStopTime();
	}
}
