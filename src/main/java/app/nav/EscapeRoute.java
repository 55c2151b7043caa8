package app.nav;

import robot.targeting.EnemyTarget;
import robot.targeting.StateSnapshot;
import robot.targeting.Vector;
import cre.config.Constants;

/**
 * Escape routes away from threats.
 */
public final class EscapeRoute {

    /**
     * A vector pointing from the threat through this robot, as long as a pursuit vector may be.
     *
     * @param me     this robot's state
     * @param threat the enemy to escape from
     * @return the escape vector, in math degrees
     */
    public static Vector fromThreat(StateSnapshot me, EnemyTarget threat) {
        // Points from the threat's position through ours, so moving along it only widens the gap.
        // The length is the fixed pursuit length, not the current distance.
        return new Vector(Vector.betweenDegrees(threat.getPosition(), me.getPosition()).getDirection(),
                Constants.maxPursuitDistance);
    }
}
