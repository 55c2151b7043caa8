/*
 * Orders tactics by an integer priority: hits per virtual shot overall, plus four times hits per
 * shot against the robot's current target, rounded with Math.rint. compare returns the difference,
 * so higher priorities sort later.
 */
package cre.d.gun;

import robot.targeting.EnemyTarget;
import app.targeting.HitStatistics;
import app.targeting.Tactic;

import java.util.Comparator;

public final class PriorityComparator implements Comparator
{
    /**
     * Only the same instance is equal.
     */
    @Override
    public final boolean equals(Object o)
    {
        return this == o;
    }

    private static int priority(Tactic tactic)
    {
        double priority = 0;
        HitStatistics stats = tactic.getStats();

        if (stats.getVirtualShots() > 0)
            priority += stats.getHits() / stats.getVirtualShots();

        EnemyTarget target = tactic.getRobot().getState();
        if (target != null)
        {
            int shots = stats.getVirtualShotsFor(target.getName());
            if (shots > 0)
            {
                // Example: 5 hits from 10 shots at the current target add 2.
                priority += 4 * stats.getHitsFor(target.getName()) / shots;
            }
        }

        return (int)Math.rint(priority);
    }

    public final int compare(Object o1, Object o2)
    {
        Tactic tactic1 = (Tactic)o1;
        Tactic tactic2 = (Tactic)o2;

        return priority(tactic1) - priority(tactic2);
    }
}
