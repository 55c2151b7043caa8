/*
 * Models a virtual bullet fired from a position at a target described by a TargetInfo. It records
 * the bearing to the target, the bullet speed derived from power, and the sign of the target's
 * lateral velocity. Guess factors map an angular offset into -1..1 by dividing it by the maximum
 * escape angle; arrival times tell when the wavefront reaches the target. attachBullet must run
 * before drawing, because drawWithOffset reads the Gun and bin index it stores.
 */
package robot.targeting;

import cre.config.Constants;
import cre.targeting.Gun;
import app.targeting.TacticManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import robocode.Bullet;
import robocode.Rules;

/**
 * A Wave represents a virtual bullet fired by
 * the robot to check for hits and collect
 * information of positions of other robots.
 * It helps to associate real bullets to shots. 
 */
public class Wave implements Comparable {
	protected Point2D.Double position;
	protected TargetInfo predictor;
	/**
	 * Bearing from the origin to the target at creation, in compass radians: atan2(dx, dy) is 0
	 * straight up the y axis and pi/2 to the right.
	 */
	private double absoluteBearing;
	protected long fireTime;
	private Bullet bullet;
	private double power;
	protected double speed;
	/**
	 * +1 or -1, so that a positive guess factor always means the side the target was moving toward
	 * at fire time.
	 */
	private int direction;
	
	/**
	 * Set by attachBullet and cleared by clearFlagged; it selects the drawing colours.
	 */
	private boolean flagged = false;
	private int[] bins;
	private Gun binStatistics;
	/**
	 * Index passed to the Gun's getBinValues and getMaxValue when drawing.
	 */
	private int binIndex;
	
	protected Wave() {
		
	}
	
	public Wave (final Point2D.Double position, final TargetInfo predictor, final double power, final long time) {
		this.position = position;
		this.predictor = predictor;
		this.absoluteBearing = Math.atan2(predictor.getPosition().x - position.x, predictor.getPosition().y - position.y);
		this.power = power;
		// Bullet speed is 20 - 3*power; for example, power 2 gives 14.
		this.speed = Rules.getBulletSpeed(power);
		this.fireTime = time;
		// Velocity times sin(heading - bearing) is the target's lateral velocity; a value of zero
		// counts as +1.
		this.direction = predictor.getVelocity() * Math.sin(predictor.getHeadingRadians() - absoluteBearing) >= 0 ? 1 : -1;
	}		
	
	/**
	 * Widest angle a target at maximum velocity 8 can reach before the wave arrives; at speed 14
	 * this is asin(0.571), about 0.61 rad.
	 */
	public final double maxEscapeAngle() { 
		return Math.asin(Rules.MAX_VELOCITY / speed);
	}

	/**
	 * Takes the predictor's position at referenceTime, normalises its bearing offset from
	 * absoluteBearing, divides by maxEscapeAngle and multiplies by direction. For example, an
	 * offset of 0.3 rad with an escape angle of 0.61 and direction -1 gives about -0.49.
	 */
	public final double guessFactorAt(final long referenceTime) {
		final Point2D.Double referencePosition = predictor.getPositionAtTime(referenceTime);
		final double referenceAngle = Math.atan2(referencePosition.x - position.x, referencePosition.y - position.y);
		final double offsetAngle = TacticManager.normalizeRadians(referenceAngle - absoluteBearing);
		double guessFactor = offsetAngle / maxEscapeAngle() * direction;
		// An offset beyond the escape angle is logged to stderr and clamped to -1 or 1.
		if (guessFactor < -1 || guessFactor > 1) {
			String s = String.format("Error in calculation of guessFactor. (%1.2f - %1.2f) / %1.2f = %1.2f", referenceAngle, absoluteBearing, maxEscapeAngle(), guessFactor);
			System.err.println(s);
			guessFactor = TacticManager.clamp(guessFactor, -1, 1);
		}
		return guessFactor;
	}

	/**
	 * Same computation as guessFactorAt, but for a given absolute position instead of a predicted
	 * one.
	 */
	public final double guessFactor(final Point2D.Double relativePosition) {
		final double referenceAngle = Math.atan2(relativePosition.x - position.x, relativePosition.y - position.y);
		final double offsetAngle = TacticManager.normalizeRadians(referenceAngle - absoluteBearing);
		double guessFactor = offsetAngle / maxEscapeAngle() * direction;
		if (guessFactor < -1 || guessFactor > 1) {
			String s = String.format("Error in calculation of guessFactor. (%1.2f - %1.2f) / %1.2f = %1.2f", referenceAngle, absoluteBearing, maxEscapeAngle(), guessFactor);
			System.err.println(s);
			guessFactor = TacticManager.clamp(guessFactor, -1, 1);
		}
		return guessFactor;
	}
	

	public final long arrivalTime() {
		// Ticks until the wave reaches the target's current position, less half of robotWidth,
		// rounded up, plus fireTime.
		return fireTime + (long) Math.ceil((position.distance(predictor.getPosition()) - Constants.robotWidth/2.0) / speed);
	}

	/**
	 * Like arrivalTime, but measured against the target's predicted position at time, and still
	 * counted from fireTime. With robotWidth 36, a distance of 300 and speed 14 give ceil(20.14),
	 * which is 21 ticks after fireTime.
	 */
	public final long arrivalTimeAt(final long time) {
		return fireTime + (long) Math.ceil((position.distance(predictor.getPositionAtTime(time)) - Constants.robotWidth/2.0) / speed);
	}
	
	@Override //Comparable
	public int compareTo(final Object otherObject) {
		final Wave otherWave = (Wave) otherObject;
		final long thisWaveArrivalTime = this.arrivalTime();
		final long otherWaveArrivalTime = otherWave.arrivalTime();
		return (int) (thisWaveArrivalTime - otherWaveArrivalTime);
	}
	
	@Override //Object
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		final long temp = Double.doubleToLongBits(this.power);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (int) (this.fireTime ^ (this.fireTime >>> 32));
		result = prime * result + ((this.position == null) ? 0 : this.position.hashCode());
		return result;
	}
	
	@Override //Object
	public boolean equals(final Object otherObject) {
		if (this == otherObject)
			return true;
		if (otherObject == null)
			return false;
		if (getClass() != otherObject.getClass())
			return false;
		
		final Wave other = (Wave) otherObject;
		if (Double.doubleToLongBits(this.power) != Double.doubleToLongBits(other.power))
			return false;
		if (this.fireTime != other.fireTime)
			return false;
		if (this.position == null) {
			if (other.position != null)
				return false;
		} else if (!this.position.equals(other.position))
			return false;
		return true;
	}
	
	/**
	 * True only once a real Bullet is attached and Robocode reports a victim for it.
	 */
	public final boolean hasHit() {
		if (this.bullet == null) return false;
		if (this.bullet.getVictim() != null) return true;
		return false;
	}
	
	/**
	 * Draw a given wave on the battlefield at a given time.
	 * 
	 * @param g
	 * @param time
	 */
	public final void draw(final Graphics2D g, final long time) {
		// Radius the wave has travelled by time: ticks since fireTime times speed.
		double offset =  ((double) time - fireTime) * this.speed;
		this.drawWithOffset(g, time, offset);
	}	
	/**
	 * Draws one quadrilateral per Gun bin value, between radii offset+3 and offset+6, covering the
	 * angle from -maxEscapeAngle to +maxEscapeAngle around the bearing. It then writes the Gun's
	 * text beside the wave.
	 */
	public void drawWithOffset(final Graphics2D g, final long time, final double offset) {
		g.setStroke(new BasicStroke(0));
		double binMaxValue = 0;
		double[] currentBins = this.binStatistics.getBinValues(binIndex);
		double interval = 2*this.maxEscapeAngle()/(double)currentBins.length;
		binMaxValue = this.binStatistics.getMaxValue(binIndex);
		for (int i=0; i < currentBins.length; i++) {
			// Opacity follows the bin's share of the maximum; when the maximum is not positive,
			// every segment uses ratio 0.1 and alpha 0.325.
			double ratio = (binMaxValue > 0) ? ((double)currentBins[i]/binMaxValue) : 0.1;
			double alpha = 0.25 + 0.75 * ratio;
			Color c = new Color(255,0,255,(int)(255*alpha));
			// Flagged waves are orange, turn dark red once their arrival time has passed, and turn
			// red when the bullet has hit; the later checks override the earlier ones.
			if (flagged) {
				c = new Color(255,96,0,(int)(255*alpha));
				if (this.arrivalTime() < time)
					c = new Color(96,0,0,(int)(255*(0.5+0.5*ratio)));
				if (this.hasHit())
					c = new Color(255,0,0,(int)(255*(0.5+0.5*ratio)));
			}
			g.setColor(c);
			int[] xpoints = new int[4];
			int[] ypoints = new int[4];
			// Corner angle is bearing + (i*interval - maxEscapeAngle)*direction, so bin 0 sits at
			// guess factor -1. For example, 5 bins over ±0.6 rad give an interval of 0.24.
			xpoints [0] = (int)(position.x + (offset+6)*Math.sin(absoluteBearing+(interval*i-this.maxEscapeAngle())*direction)); 
			ypoints [0] = (int)(position.y + (offset+6)*Math.cos(absoluteBearing+(interval*i-this.maxEscapeAngle())*direction));
			xpoints [1] = (int)(position.x + (offset+3)*Math.sin(absoluteBearing+(interval*i-this.maxEscapeAngle())*direction)); 
			ypoints [1] = (int)(position.y + (offset+3)*Math.cos(absoluteBearing+(interval*i-this.maxEscapeAngle())*direction));
			xpoints [2] = (int)(position.x + (offset+3)*Math.sin(absoluteBearing+(interval*i-this.maxEscapeAngle())*direction+interval));
			ypoints [2] = (int)(position.y + (offset+3)*Math.cos(absoluteBearing+(interval*i-this.maxEscapeAngle())*direction+interval));
			xpoints [3] = (int)(position.x + (offset+6)*Math.sin(absoluteBearing+(interval*i-this.maxEscapeAngle())*direction+interval));
			ypoints [3] = (int)(position.y + (offset+6)*Math.cos(absoluteBearing+(interval*i-this.maxEscapeAngle())*direction+interval));
			g.fillPolygon(xpoints, ypoints, 4);
		} 	
		g.setColor(Color.GRAY);
		String tString = this.binStatistics.toString();
		// The Gun's toString is split on " / ", and each piece is drawn 10 pixels higher than the
		// previous one, near the 0.8*maxEscapeAngle edge.
		String[] sx = tString.split(" / ");
		for (int y=0;y<sx.length;y++){
			g.drawString(sx[y], (int)(position.x + offset  * Math.sin(absoluteBearing+this.maxEscapeAngle() * 0.8)),
					(int)(position.y + offset * Math.cos(absoluteBearing+this.maxEscapeAngle() * 0.8))-y*10);
		}
	}

	
	/**
	 * 
	 * 
	 * @param bullet
	 * @param flagged
	 * @param bins
	 * @param binGun
	 * @param currentLoopIndex
	 */
	public final void attachBullet(final Bullet bullet, final boolean flagged, final int[] bins, final Gun binGun, final int currentLoopIndex) {
		// A non-null bullet's power replaces the wave's power and speed, which also changes
		// hashCode, equals and every angle and timing derived from speed.
		this.bullet = bullet;
		if (bullet != null) {
			this.power = bullet.getPower();
			this.speed = Rules.getBulletSpeed(power);
		}
		
		this.flagged = flagged;
		this.bins = bins;

		// drawWithOffset reads this Gun and binIndex, so it needs a non-null binGun here before it
		// can draw.
		this.binStatistics = binGun;
		this.binIndex = currentLoopIndex;
	}
	
	
	/**
	 * Gets the position
	 * @return the position
	 */
	public final Point2D.Double getPosition() {
		return position;
	}


	/**
	 * Gets the predictor
	 * @return the predictor
	 */
	public final TargetInfo getPredictor() {
		return predictor;
	}


	/**
	 * Gets the absoluteBearing
	 * @return the absoluteBearing
	 */
	public final double getAbsoluteBearing() {
		return absoluteBearing;
	}


	/**
	 * Gets the fireTime
	 * @return the fireTime
	 */
	public final long getFireTime() {
		return fireTime;
	}


	/**
	 * Sets the fireTime
	 * @param fireTime 
	 */
	public final void setFireTime(final long fireTime) {
		this.fireTime = fireTime;
	}


	/**
	 * Gets the power
	 * @return the power
	 */
	public final double getPower() {
		return power;
	}


	/**
	 * Gets the speed
	 * @return the speed
	 */
	public final double getSpeed() {
		return speed;
	}


	/**
	 * Gets the direction
	 * @return the direction
	 */
	public final int getDirection() {
		return direction;
	}


	/**
	 * Gets the bullet
	 * @return the bullet
	 */
	public final Bullet getBullet() {
		return bullet;
	}

	/**
	 * Sets the bullet
	 * @param bullet 
	 */
	public final void setBullet(final Bullet bullet) {
		this.bullet = bullet;
	}

	/**
	 * Gets the flagged
	 * @return the flagged state
	 */
	public final boolean isFlagged() {
		return flagged;
	}

	
	/**
	 * Clears the flagged state; the argument is ignored.
	 * 
	 * @param flag
	 */
	public final void clearFlagged(final boolean flag) {
		this.flagged = false;
	}


	/**
	 * Gets the bins
	 * @return the bins
	 */
	public final int[] getBins() {
		return bins;
	}


	/**
	 * Gets the binStatistics
	 * @return the binStatistics
	 */
	public final Gun getBinStatistics() {
		return binStatistics;
	}


}
