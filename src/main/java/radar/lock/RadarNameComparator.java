/*
 * Orders tactics by getName using case-sensitive String comparison; equals holds only for the same
 * comparator object.
 */
package radar.lock;

import app.targeting.Tactic;

import java.util.Comparator;

public final class RadarNameComparator implements Comparator {
    public final int compare(Object o1, Object o2) {
        Tactic tactic1 = (Tactic) o1;
        Tactic tactic2 = (Tactic) o2;
        return tactic1.getName().compareTo(tactic2.getName());
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj;
    }
}
