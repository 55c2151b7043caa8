package robot.targeting;

import java.util.Comparator;

public final class VectorDirectionComparator implements Comparator {
	@Override //Comparator
	public final int compare(final Object o1, final Object o2) {
		Vector v1 = (Vector) o1;
		Vector v2 = (Vector) o2;
		// The difference is cut toward zero, so directions less than 1 apart compare as equal.
		return (int) (v1.getDirection() - v2.getDirection());
	}	
}
