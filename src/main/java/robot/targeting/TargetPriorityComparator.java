/*
 * Orders enemy targets by an integer score, so an ascending sort puts the highest-scored target
 * last. The score rises with low energy, damage dealt, hits and distance from the field centre,
 * and falls with distance from us.
 */
package robot.targeting;

import cre.config.Constants;

import java.awt.geom.Point2D;
import java.util.Comparator;

public final class TargetPriorityComparator implements Comparator {
	
	private Point2D.Double center = new Point2D.Double(Constants.fieldWidth / 2.0, Constants.fieldHeight / 2.0);

	@Override //Comparator
	public final boolean equals(Object target) {
		return this == target;
	}
	

	private final int priorityOf(final EnemyTarget target) {
		double priority = 0;
		// Inactive targets skip the formula and score a fixed -10000.
		if (! target.isActive()) return -10000;

		// the lower the energy, the higher the score
		priority += (100 - target.getEnergy()) * 2;
		priority += target.getDamageFrom();
		priority -= target.getDistance() / 2.0;
		// Adds a tenth of the target's distance from the field centre, which is computed once from
		// Constants.
		priority += center.distance(target.getPosition()) / 10;
		priority += target.getHits() *30;		
		
		return (int) Math.rint(priority);
	}

	@Override //Comparator
	public final int compare(final Object arg0, final Object arg1) {
		final EnemyTarget robot0 = (EnemyTarget) arg0;
		final EnemyTarget robot1 = (EnemyTarget) arg1;
		return priorityOf(robot0) - priorityOf(robot1);
	}
}
