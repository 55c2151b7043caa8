/*
 * Orders Vector objects by their raw direction value, ascending, through Double.compare, without
 * normalising angles or checking units.
 */
package robot.targeting;

import java.util.Comparator;

public final class VectorDirectionComparator implements Comparator {
	@Override //Comparator
	public final int compare(final Object o1, final Object o2) {
		Vector v1 = (Vector) o1;
		Vector v2 = (Vector) o2;
		return Double.compare(v1.getDirection(), v2.getDirection());
	}	
}
