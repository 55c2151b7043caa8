/*
 * A robocode AdvancedRobot that fans incoming events out to Tactic objects. Tactics are registered
 * per event type through an integer index into eventLists. Each handler locks its list while
 * iterating, and registerTactic takes the same lock. Bullet hit, bullet-hit-bullet, bullet missed,
 * hit by bullet, hit robot, hit wall and robot death call the matching Tactic method. Battle
 * ended, custom, death, scanned robot, skipped turn and win step through their lists without
 * calling the entries. The robot also carries the shared logger and the primary EnemyTarget.
 */
package app.targeting;

import robot.targeting.EnemyTarget;
import robot.targeting.Logger;
import cre.config.Constants;

import java.util.ArrayList;
import java.util.Iterator;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.CustomEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.WinEvent;

public class TacticalRobot extends AdvancedRobot {
	// The current target state
    protected EnemyTarget primaryTarget;

    // Shared logging helper
    protected Logger helper;
    
    // The event handler lists for each event type
	private ArrayList[] eventLists;
	/**
	 * Each named list is the same object as one eventLists slot.
	 */
	private ArrayList battleEndedTactics;
	private ArrayList bulletHitTactics;
	private ArrayList bulletHitBulletTactics;
	private ArrayList bulletMissedTactics;
	private ArrayList customEventTactics;
	private ArrayList deathTactics;
	private ArrayList hitByBulletTactics;
	private ArrayList hitRobotTactics;
	private ArrayList hitWallTactics;
	private ArrayList robotDeathTactics;
	private ArrayList scannedRobotTactics;
	private ArrayList skippedTurnTactics;
	private ArrayList winTactics;
	
	public TacticalRobot() {
	    // Create event lists
	    eventLists = new ArrayList[13];
	    // Each list is created once and shared by its field and its eventLists slot, so
	    // registration by index and dispatch by field reach the same list.
	    battleEndedTactics = new ArrayList();
	    bulletHitTactics = new ArrayList();
	    bulletHitBulletTactics = new ArrayList();
	    bulletMissedTactics = new ArrayList();
	    customEventTactics = new ArrayList();
	    deathTactics = new ArrayList();
	    hitByBulletTactics = new ArrayList();
	    hitRobotTactics = new ArrayList();
	    hitWallTactics = new ArrayList();
	    robotDeathTactics = new ArrayList();
	    scannedRobotTactics = new ArrayList();
	    skippedTurnTactics = new ArrayList();
	    winTactics = new ArrayList();
	    
	    // Lookup array for event lists
	    eventLists[0] = bulletHitTactics;
	    // The slot order, not the creation order, defines the codes that registerTactic accepts: 0
	    // is bullet hit and 12 is battle ended.
	    eventLists[1] = bulletHitBulletTactics;
	    eventLists[2] = bulletMissedTactics;
	    eventLists[3] = customEventTactics;
	    eventLists[4] = deathTactics;
	    eventLists[5] = hitByBulletTactics;
	    eventLists[6] = hitRobotTactics;
	    eventLists[7] = hitWallTactics;
	    eventLists[8] = robotDeathTactics;
	    eventLists[9] = scannedRobotTactics;
	    eventLists[10] = skippedTurnTactics;
	    eventLists[11] = winTactics;
	    eventLists[12] = battleEndedTactics;
	    
	    // Create the logging helper
	    helper = new Logger(this, Constants.logLevel);
	}
	
	/**
	 * eventType must be 0 to 12, or the array access throws. A null tactic is ignored. A tactic
	 * registered twice gets each event twice.
	 */
	public final void registerTactic(int eventType, Tactic tactic) {
	    if (tactic != null) {
	         ArrayList list = eventLists[eventType];
	            
	         // Locking the list keeps an add from running while a handler holds the same lock to
	         // iterate.
	         synchronized(list) {
	             list.add(tactic);
	         }
	    }               
	}
	
	// Forward event notifications to registered tactics
    public void onBattleEnded(BattleEndedEvent event) {
        ArrayList handlers;
        
        // Registered entries are stepped over and receive no callback.
        handlers = battleEndedTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                iter.next();
            }
        }
    }
    
    public void onBulletHit(BulletHitEvent event) {
        Tactic tactic;
        ArrayList handlers;

        handlers = bulletHitTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
        
            while (iter.hasNext()) {
                // Only Tactic objects can be in the list, because registerTactic takes a Tactic.
                tactic = (Tactic) iter.next();
            
                // Tactics are called in registration order.
                tactic.onBulletHit(event);
            }
        }
    }
    
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        Tactic tactic;
        ArrayList handlers;
        
        handlers = bulletHitBulletTactics ;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                tactic = (Tactic) iter.next();
            
                tactic.onBulletHitBullet(event);
            }
        }
    }
    
    public void onBulletMissed(BulletMissedEvent event) {
        Tactic tactic;
        ArrayList handlers;
        
        handlers = bulletMissedTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                tactic = (Tactic) iter.next();
            
                tactic.onBulletMissed(event);
            }
        }
    }
    
    public void onCustomEvent(CustomEvent event) {
        ArrayList handlers;
        
        // Custom events reach no registered entry.
        handlers = customEventTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                iter.next();
            }
        }
    }
    
    public void onDeath(DeathEvent event) {
        ArrayList handlers;
        
        // Death events reach no registered entry.
        handlers = deathTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                iter.next();
            }
        }
    }
    
    public void onHitByBullet(HitByBulletEvent event) {
        Tactic tactic;
        ArrayList handlers;

        handlers = hitByBulletTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                tactic = (Tactic) iter.next();
            
                // Tactic records the damage only while its isActive holds.
                tactic.onHitByBullet(event);
            }
        }
    }
    
    public void onHitRobot(HitRobotEvent event) {
        Tactic tactic;
        ArrayList handlers;

        handlers = hitRobotTactics;
        
        synchronized(handlers) {        
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                tactic = (Tactic) iter.next();
            
                tactic.onHitRobot(event);
            }
        }
    }
    
    public void onHitWall(HitWallEvent event) {
        Tactic tactic;
        ArrayList handlers;
        
        handlers = hitWallTactics;
        
        synchronized(handlers) {        
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                tactic = (Tactic) iter.next();
            
                tactic.onHitWall(event);
            }
        }
    }
    
    public void onRobotDeath(RobotDeathEvent event) {
        Tactic tactic;
        ArrayList handlers;
        
        handlers = robotDeathTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                tactic = (Tactic) iter.next();
            
                // No event details are passed on, because Tactic.onRobotDeath takes no arguments.
                tactic.onRobotDeath();
            }
        }
    }
    
    public void onScannedRobot(ScannedRobotEvent event) {
        ArrayList handlers;
        
        // Scan events are iterated over, but not delivered.
        handlers = scannedRobotTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                iter.next();
            }
        }
    }
    
    public void onSkippedTurn(SkippedTurnEvent event) {
        ArrayList handlers;
        
        // Skipped turns are iterated over, but not delivered.
        handlers = skippedTurnTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                iter.next();
            }
        }
    }
    
    public void onWin(WinEvent event) {
        ArrayList handlers;
        
        // Win events are iterated over, but not delivered.
        handlers = winTactics;
        
        synchronized(handlers) {
            Iterator iter = (Iterator) handlers.iterator();
            
            while (iter.hasNext()) {
                iter.next();
            }
        }
    }
    
    /**
     * Returns the stored reference, not a copy, so changes through it affect the robot's state.
     */
    public final EnemyTarget getState() {
        return primaryTarget;
    }
    
    public final void setState(EnemyTarget state) {
        this.primaryTarget = state;
    }
}
