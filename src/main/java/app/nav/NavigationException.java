package app.nav;

import robot.targeting.Vector;

/**
 * Navigation exception.
 */
public final class NavigationException extends RuntimeException {

    /**
     * Vector.
     */
    private Vector vector;

    /**
     * Nav exception with value.
     * @param vector Vector
     */
    public NavigationException(final Vector vector) {
        // The exception carries a vector and no message.
        super();
        this.vector = vector;
    }

    /**
     * Get vector.
     *
     * @return vector
     */
    public final Vector getVector() {
        return vector;
    }
}
