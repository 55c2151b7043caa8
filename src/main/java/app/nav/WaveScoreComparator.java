/*
 * Sorts tactics in ascending order of an integer score. The score sums capped, inverted damage and
 * hit rates with the fault ratio, and when the robot has a current target, adds terms about that
 * target weighted four times.
 */
package app.nav;

import robot.targeting.EnemyTarget;
import app.targeting.HitStatistics;
import app.targeting.Tactic;

import java.util.Comparator;

/**
 * Orders tactics by a score built from their damage rates, hit statistics
 * and fault ratio.
 */
public final class WaveScoreComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        Tactic n1 = (Tactic) o1;
        Tactic n2 = (Tactic) o2;

        // A lower score sorts first. Because the scores are rounded ints, tactics whose raw values
        // round the same compare as equal.
        return waveScore(n1) - waveScore(n2);
    }

    private static int waveScore(Tactic t) {
        double dblValue = 0.0;
        HitStatistics stats = t.getStats();
        double rDamageRate = t.getDamageRate();

        // A zero damage rate scores 10, the same as the cap on the positive branch. For example, a
        // rate of 0.25 scores min(10, 4) = 4.
        if (rDamageRate == 0.0)
            dblValue += 10.0;
        if (rDamageRate > 0.0)
            dblValue += Math.min(10.0, 1.0 / rDamageRate);
        if (stats.getMovementScore() > 0.0)
            dblValue += Math.min(10.0, t.getActiveTime() / stats.getMovementScore());
        if (stats.getCollisionDamage() > 0.0)
            dblValue += Math.min(10.0, t.getActiveTime() / stats.getCollisionDamage());
        dblValue += t.getFaultRatio();

        EnemyTarget target = t.getRobot().getState();

        if (target != null) {
            double rDamageTakenRate = t.getDamageTakenRate(target.getName());

            // Taking no damage from the target adds 40, the maximum of the positive branch, 4 ×
            // 10.
            if (rDamageTakenRate == 0.0)
                dblValue += 40.0;
            if (rDamageTakenRate > 0.0)
                dblValue += 4.0 * Math.min(10.0, 1.0 / rDamageTakenRate);
            if (stats.getScoreFor(target.getName()) > 0.0)
                dblValue += 4.0 * Math.min(10.0, t.getActiveTime() / stats.getScoreFor(target.getName()));
            dblValue += 4.0 * t.getFaultRatio();
        }

        // Math.rint rounds halves to even, so 12.5 becomes 12.
        return (int) Math.rint(dblValue);
    }

    @Override
    public final boolean equals(Object o1) {
        // Two comparators are equal only when they are the same instance.
        return this == o1;
    }

}
