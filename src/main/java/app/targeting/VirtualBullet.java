/*
 * A Bullet subclass that wraps a real robocode Bullet and adds shot data. One constructor sets
 * fire time, target name and origin, and the other sets owner and weight. HitStatistics stores it
 * under getBullet and charges shots and misses to getTargetName. paint needs the origin from the
 * first constructor. recordValue needs the owner from the second constructor.
 */
package app.targeting;

import cre.config.Constants;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

import robocode.Bullet;
import robocode.Robot;

public final class VirtualBullet extends Bullet {
	private Bullet bullet;
	private long fireTime;
	private String targetName;
	private Point2D.Double origin;
	private Robot owner;
	private double weight;
	/**
	 * A null value means recordValue has not been called yet.
	 */
	private Double value;
	private long valueTime;
	
	public VirtualBullet(Bullet bullet, long fireTime, String targetName, Point2D.Double origin) {
		// The super call copies the wrapped bullet's heading, position, power, names and active
		// flag, and passes its hashCode as the last argument.
		super(bullet.getHeadingRadians(), bullet.getX(), bullet.getY(),
			  bullet.getPower(), bullet.getName(), bullet.getVictim(), bullet.isActive(), 
			  bullet.hashCode());
		 
		this.bullet = bullet;  
		this.fireTime = fireTime;
		this.targetName = targetName;
		this.origin = origin;
	}

	public VirtualBullet(Robot owner, Bullet bullet, double weight) {		
		super(bullet.getHeadingRadians(), bullet.getX(), bullet.getY(),
			  bullet.getPower(), bullet.getName(), bullet.getVictim(), bullet.isActive(), 
			  bullet.hashCode());
		
		this.owner = owner;
		this.bullet = bullet;
		this.weight = weight;
	}

    /*
     * Paints information about this bullet on the screen
     */
    public final void paint(Graphics2D g) {  
        Arc2D.Double wave = new Arc2D.Double();
        Color col = new Color(255, 0, 255, 128);
        Color fill = new Color(255, 255, 0, 128);
        
        // Once the bullet has a victim, both colours drop from alpha 128 to 64.
        if (bullet.getVictim() != null) {                
	        col = new Color(255, 0, 255, 64);
	        fill = new Color(255, 255, 0, 64);
	    }

        g.setColor(col);            
        // Radius is a fixed half of robotWidth, not growing with time since firing.
        wave.setArcByCenter(origin.x, origin.y, Constants.robotWidth / 2.0, 0.0, 360.0, Arc2D.OPEN);
        g.draw(wave);
        g.fill(wave);
        
        Arc2D.Double shadow = new Arc2D.Double();
        g.setColor(fill);            
        // Two quarter-pie sectors, 0 to 90 and 180 to 270 degrees, are filled over the circle.
        shadow.setArcByCenter(origin.x, origin.y, Constants.robotWidth / 2.0, 0.0, 90.0, Arc2D.PIE);
        g.draw(shadow);
        g.fill(shadow);
  
        shadow = new Arc2D.Double();
        g.setColor(fill);            
        shadow.setArcByCenter(origin.x, origin.y, Constants.robotWidth / 2.0, 180.0, 90.0, Arc2D.PIE);
        g.draw(shadow);
        g.fill(shadow);        
    }	

    public final Bullet getBullet() {
    	return bullet;   
    }
    
    public final long getFireTime() {
    	return fireTime;
    }

    public final String getTargetName() {
        return targetName; 
    }
    
    public final double getWeight() {
        // Stays 0 for objects built with the first constructor.
        return weight;
    }
    
    public final void recordValue(double value) {
        this.value = value;
        // The time stamp comes from the owner robot's clock when the value is recorded.
        this.valueTime = owner.getTime();
    }
    
    public final Double getValue() {
        return value;
    }
    
    public final long getValueTime() {
        return valueTime;
    }
}
