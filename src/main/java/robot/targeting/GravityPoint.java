/*
 * Vector subclass that also carries an acceleration value, plus a helper giving an inverse-square
 * strength.
 */
package robot.targeting;

import cre.config.Constants;

/**
 * See Vector
 */
public final class GravityPoint extends Vector {
    /**
     * Acceleration toward point
     */
    private double acceleration = 0;

    /**
     * Returns GRAVITY_CONSTANT / distance², so distance 10 gives a hundredth of the constant;
     * distance 0 returns the constant itself instead of dividing by zero.
     */
    public static double gravityFor(final double distance) {
        return (distance == 0) ? Constants.GRAVITY_CONSTANT : Constants.GRAVITY_CONSTANT / distance / distance;
    }

    public GravityPoint() {
        super();
    }

    public GravityPoint(final double angle, final double distance) {
        super(angle, distance);
    }

    public final double getA() {
        return acceleration;
    }

    public final void setA(final double acceleration) {
        this.acceleration = acceleration;
    }
}
