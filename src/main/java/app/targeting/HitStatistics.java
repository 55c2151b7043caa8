/*
 * Keeps shooting and damage tallies for one robot, both overall and per enemy. Shots enter through
 * addVirtualBullet, which stores each VirtualBullet under its wrapped Bullet. recordHit,
 * recordCollision and recordMiss each remove that entry, so a bullet is resolved at most once and
 * a bullet never added is ignored. Damage and ram figures are booked straight from the incoming
 * Bullet or HitRobotEvent. Per-enemy EnemyTarget records are created on first use by statsFor,
 * which every per-enemy getter also calls.
 */
package app.targeting;

import robot.targeting.EnemyTarget;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

import robocode.Bullet;
import robocode.HitRobotEvent;
import robocode.Rules;

/*
 * A helper class used to maintain information about the current
 * states of the robot and any enemies it has interacted with.
 */
public final class HitStatistics implements Serializable {
	// A collection of EnemyTarget objects keyed by enemy name
	private Hashtable statsByName;
	
	// A hashtable of bullets fired by this robot, keyed by the bullet itself
	private Hashtable virtualBullets;

    // Bullet count statistics
    private int virtualShots;
    /**
     * Each bullet removed from virtualBullets raises exactly one of hits, misses or collisions.
     */
    private int hits;
    private int misses;
    private int collisions;

	// Damage totals and ratios
	private double damageDealt;
	private double damageTaken;
	/**
	 * Gets the same amount as collisionDamage, but only for at-fault collisions, so it never
	 * exceeds collisionDamage.
	 */
	private double faultDamage;
	private double collisionDamage;
	
	/**
	 * Raised or lowered by updateMovementScore. Readings below speed 2 pull it down.
	 */
	private double movementScore;
	
	/**
	 * Fields that are not set here, such as misses, collisions and the ram totals, start at Java's
	 * default of zero.
	 */
	public HitStatistics() {
	    virtualShots = 0;
	    hits = 0;
	    damageDealt = 0;
	    damageTaken = 0;
	    
	    statsByName = new Hashtable();
	    virtualBullets = new Hashtable();
	}

	// Returns the EnemyTarget for the named enemy or creates a new one
	private EnemyTarget statsFor(String name) {
	    EnemyTarget stats = (EnemyTarget) statsByName.get(name);
	    
	    // A name seen for the first time gets a fresh entry that stays in the table. A getter
	    // asked about an unknown enemy therefore returns initial values and also adds that enemy.
	    if (stats == null) {
		    stats = new EnemyTarget(name);
		    statsByName.put(name, stats);
	    }

	    return stats;
	}

	public final void addVirtualBullet(VirtualBullet vb) {
		// A null bullet counts no shot.
		if (vb == null)
			return;

		// The entry is keyed by the wrapped Bullet so that later robocode events, which carry that
		// Bullet, can find it. Adding the same bullet twice replaces the entry but counts two
		// shots.
		virtualBullets.put(vb.getBullet(), vb);
		virtualShots++;		
		// Each shot counts against its intended target.
		statsFor(vb.getTargetName()).recordShot();
	}
	
	public final void recordHit(Bullet bullet) {
	    VirtualBullet vb;
	    
	    // Removing the entry makes resolution one-shot: a repeat event for the same bullet finds
	    // null and changes nothing.
	    vb = (VirtualBullet) virtualBullets.remove(bullet);
	    
	    if (vb != null){
	        hits++;
	    	
		    // Damage is credited to the robot that was actually struck, which may not be the
		    // intended target.
		    EnemyTarget enemy = statsFor(bullet.getVictim());
	        
	        enemy.recordHit();

	        // For power 3 this gives 4*3 + 2*(3-1) = 16.
	        double damage = TacticManager.bulletDamage(bullet.getPower());
	        
			enemy.addDamageTo(damage);
	        
	        this.damageDealt += damage;
			
			// Hitting someone other than the intended target counts as a miss of the intended
			// one.
			if (!bullet.getVictim().equals(vb.getTargetName()))
			    statsFor(vb.getTargetName()).recordMiss();
	    }
	}

	public final void recordCollision(Bullet bullet) {
	    VirtualBullet vb;
	    
	    vb = (VirtualBullet) virtualBullets.remove(bullet);
	    
	    if (vb != null) {
		    collisions++;	    
		    statsFor(vb.getTargetName()).recordMiss();			
	    }		
	}

	public final void recordMiss(Bullet bullet) {
		VirtualBullet vb;
	    
		vb = (VirtualBullet) virtualBullets.remove(bullet);
	    
		if (vb != null) {
		    misses++;	    
		    statsFor(vb.getTargetName()).recordMiss();		    
		}
	}
	
	public final void recordDamageTaken(Bullet b) {
        // Keyed by the firing robot's name taken from the bullet, and not checked against
        // virtualBullets.
        EnemyTarget state = statsFor(b.getName());
        
	    state.recordHitByBullet();

	    double damage = TacticManager.bulletDamage(b.getPower());
        
	    state.addDamageFrom(damage);
        
	    damageTaken += damage;
	}
		
	public final void recordRobotCollision(HitRobotEvent event) {
	    EnemyTarget enemy = statsFor(event.getName());

	    // Every collision adds ram damage from the enemy, whoever was at fault.
	    collisionDamage += Rules.ROBOT_HIT_DAMAGE;
	    enemy.addRamDamageFrom(Rules.ROBOT_HIT_DAMAGE);
	    
	    if (event.isMyFault()) {
	        faultDamage += Rules.ROBOT_HIT_DAMAGE;
	        enemy.addRamDamageTo(Rules.ROBOT_HIT_DAMAGE);
	    }
	}
	
	public final void updateMovementScore(double velocity) {
	    // At velocity 8 this adds 8*0.5-1 = 3, at 0 it adds -1, and at -4 the absolute value gives
	    // 1.
	    movementScore += (Math.abs(velocity) * .5) - 1;
	}
	
	public final static void reset() {
	}
	
	public final Collection getAllStats() {
	    // This is the table's live values view, so entries added later by statsFor show up in it.
	    return statsByName.values();	
	}

	public final int getVirtualShots() {
		return virtualShots;
	}
	
	public final int getVirtualShotsFor(String enemy) {
	    // Like the other per-enemy getters, this goes through statsFor and inserts an entry for a
	    // name not seen before.
	    return statsFor(enemy).getFiredAt();	    
	}
	
	public final int getHits() {
		return hits;
	}
	
	public final int getHitsFor(String enemy) {
	    return statsFor(enemy).getHits();
	}

	public final int getMisses() {
		return misses;
	}
	
	public final int getMissesFor(String enemy) {
	    return statsFor(enemy).getMisses();
	}

	public final double getDamageDealtTo(String enemy) {
	    return statsFor(enemy).getDamageTo();
	}

	public final double getDamageTaken() {
		return damageTaken;
	}
	
	public final double getDamageTakenFrom(String enemy) {
	    return statsFor(enemy).getDamageFrom();
	}
	
	public final Hashtable getVirtualBullets() {
	    // Hands out the internal table itself, so removing entries through it changes which
	    // bullets can still be resolved.
	    return virtualBullets;
	}
	
	public final double getFaultDamage() {
	    return faultDamage;
	}
	
	public final double getCollisionDamage() {
	    return collisionDamage;
	}
	
	public final double getScoreFor(String enemy) {
	    // Returns the ram damage booked from this enemy by recordRobotCollision, which counts
	    // every collision with it.
	    return statsFor(enemy).getRamDamageFrom();
	}

	public final double getMovementScore() {
	    return movementScore;
	}
}
