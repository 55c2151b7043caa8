package robot.targeting;

import java.awt.geom.Point2D;

public class Vector {
	private double direction;
	private double distance;
	private boolean degrees = true;

	public Vector() {
	}

	public Vector(final Vector other) {
		this.direction = other.direction;
		this.distance = other.distance;
		this.degrees = other.degrees;
	}

	public Vector(final double degree, final double distance) {
		this.direction = degree;
		this.distance = distance;
	}

	public Vector(final double degree, final double distance, final boolean degrees) {
		this.direction = degree;
		this.distance = distance;
		this.degrees = degrees;
	}

	public String toString() {
		return String.format("Vector [direction=%s (%s), distance=%s]", direction, (degrees) ? "engDeg" : "navRad", distance);
	}

	public static Vector betweenRadians(final Point2D.Double source, final Point2D.Double target) {
		final double dist = source.distance(target);
		// Arguments are swapped from the usual atan2(y, x), giving a compass angle measured from
		// the y axis.
		final double degree = Math.atan2(target.x - source.x, target.y - source.y);
		// The result is stored with degrees false, so project and add read the direction as
		// compass radians.
		return new Vector(degree, dist, false);
	}
	
	public static Vector betweenDegrees(final Point2D.Double source, final Point2D.Double target) {
		final double dist = source.distance(target);
		// Standard math angle in degrees, counterclockwise from the x axis; for example (0,0) to
		// (0,10) gives 90 with distance 10.
		final double degree = Math.toDegrees(Math.atan2(target.y - source.y, target.x - source.x));
		return new Vector(degree, dist);
	}

	public final Vector add(final Vector other) {
		Point2D.Double dd = null;
		// Adding a zero-length vector returns this unchanged, whatever the other's direction.
		if (other.distance == 0) return this;
		// From zero length the other's direction and distance are copied, so no trigonometry runs
		// on a zero vector; in radian mode the direction is turned into compass radians.
		if (this.distance == 0) {
			this.direction = degrees ? other.direction : Math.toRadians(90 - other.direction);
			this.distance = other.distance;
			return this;
		}

		// Both vectors are summed as x and y components, and the other is always read as degrees.
		if (degrees) {
			dd = new Point2D.Double(this.distance * Math.cos(Math.toRadians(this.direction)) + other.distance
					* Math.cos(Math.toRadians(other.direction)), this.distance * Math.sin(Math.toRadians(this.direction))
					+ other.distance * Math.sin(Math.toRadians(other.direction)));
		} else {
			// Robocode uses inverted compass: convert to normal
			dd = new Point2D.Double(this.distance * Math.sin(this.direction) + other.distance * Math.cos(Math.toRadians(other.direction)),
					this.distance * Math.cos(this.direction) + other.distance * Math.sin(Math.toRadians(other.direction)));
		}

		// The sum is converted back with betweenDegrees, and in radian mode on to compass radians.
		final Vector resultDegrees = betweenDegrees(new Point2D.Double(0, 0), dd);
		this.direction = degrees ? resultDegrees.direction : Math.atan2(dd.x, dd.y);
		this.distance = resultDegrees.distance;
		return this;
	}

	public final Point2D.Double project(final Point2D.Double source) {
		Point2D.Double result;
		double tx, ty;
		if (degrees) {
			tx = source.getX() + Math.cos(Math.toRadians(this.direction)) * this.distance;
			ty = source.getY() + Math.sin(Math.toRadians(this.direction)) * this.distance;
		} else {
			// Compass radians put sine on x and cosine on y; heading 0 moves along +y.
			tx = source.getX() + Math.sin(this.direction) * this.distance;
			ty = source.getY() + Math.cos(this.direction) * this.distance;
		}
		result = new Point2D.Double(tx, ty);
		return result;
	}
	
	/**
	 * The rotation is added to direction as is; in radian mode a degree value is not converted.
	 */
	public final Vector rotate(final double rotationDegrees) {
		this.direction += rotationDegrees;
		return this;
	}


	/**
	 * Gets the direction
	 * @return the direction
	 */
	public final double getDirection() {
		return direction;
	}


	/**
	 * Sets the direction
	 * @param direction 
	 */
	public final void setDirection(final double direction) {
		this.direction = direction;
	}


	/**
	 * Gets the distance
	 * @return the distance
	 */
	public final double getDistance() {
		return distance;
	}


	/**
	 * Sets the distance
	 * @param distance 
	 */
	public final void setDistance(final double distance) {
		this.distance = distance;
	}
}
