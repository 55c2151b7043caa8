/*
 * Abstract base for a selectable strategy. Subclasses supply act, paint, getName and isApplicable,
 * while the base feeds its own HitStatistics from the combat callbacks and turns it into rates.
 * TacticManager calls pause on the tactic it selects and resume on the one it drops. So paused is
 * true while a tactic is current, and activeTime sums the ticks of its finished selections.
 * isActive and getActiveTime offset those spans by Constants.minSamples.
 */
package app.targeting;

import robot.targeting.Logger;
import cre.config.Constants;
import robot.targeting.FactorWeight;

import java.awt.Graphics2D;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;

public abstract class Tactic {
    protected TargetingRobot robot;          
    protected Logger log = new Logger(4);  
    /**
     * Each tactic keeps separate statistics, so rates compare tactics against each other.
     */
    protected HitStatistics stats = new HitStatistics(); 
    protected boolean paused;                
    protected long pauseStart;               
    protected long resumeTime;               
    protected long activeTime;               
    
    /**
     * The three outgoing-bullet callbacks record whether or not isActive holds, unlike the
     * callbacks below.
     */
    public void onBulletHit(BulletHitEvent event) {
        stats.recordHit((Bullet) event.getBullet());
    }
    
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        stats.recordCollision(event.getBullet());
    }
    
    public void onBulletMissed(BulletMissedEvent event) {
        stats.recordMiss(event.getBullet());
    }
    
    public void onHitByBullet(HitByBulletEvent event) {
        if (isActive())
            stats.recordDamageTaken(event.getBullet());
    }
    
    public void onHitRobot(HitRobotEvent event) {
        if (isActive())
            stats.recordRobotCollision(event); 
    }
    
    public void onHitWall(HitWallEvent event) {
        if (isActive())
            stats.updateMovementScore(robot.getVelocity());
    }
    
    public void onRobotDeath() {
        if (isActive())
            HitStatistics.reset();               
    }
    
    public Tactic(TargetingRobot robot) {
        this.robot = robot;
    }
    
    public void setRobot(TargetingRobot robot) {
        this.robot = robot;
    }
    
    public abstract void act();
   
    public abstract void paint(Graphics2D g);
    
    public void onBulletFired(Bullet bullet) { }
       
    public void reset() { }
    
    public void resume() {
        paused = false;
        resumeTime = robot.getTime();
        // With pauseStart 100 and resume at tick 250, activeTime grows by 150. A resume before any
        // pause uses pauseStart 0, so it adds the whole elapsed time.
        activeTime += resumeTime - pauseStart;
    }
    
    public void pause() {
        paused = true;
        pauseStart = robot.getTime();
    }
    
    public abstract String getName();
        
    public abstract boolean isApplicable();
        
    public TargetingRobot getRobot() {
        return robot;
    }
        
    public HitStatistics getStats() {
        return stats;
    }
        
    public long getTimeSincePause() {
        // Before any pause, pauseStart is 0 and this returns the robot time itself.
        return robot.getTime() - pauseStart;
    }
        
    public long getActiveTime() {
        long activeTime = this.activeTime; 
            
        if(paused) {
            // The selection still running is added minus minSamples. With activeTime 150,
            // pauseStart 400, time 450 and minSamples 20, the result is 150+50-20 = 180. A span
            // shorter than minSamples lowers the total.
            activeTime += robot.getTime() - pauseStart - Constants.minSamples ;
        }    
            
        return activeTime;
    }

    /**
     * True once a current tactic has been selected for more than minSamples ticks. Also true for a
     * dropped tactic within minSamples ticks of its resume.
     */
    public boolean isActive() {
        long time = robot.getTime();
            
        if (paused && time > pauseStart + Constants.minSamples)
            return true;
            
        else if (!paused && time < resumeTime + Constants.minSamples)
            return true;
                
        else
            return false;
    }
    
    public double getDamageRateAgainst(String enemy) {
        // The zero check keeps a never-selected tactic at rate 0 instead of dividing by zero.
        if (getActiveTime() == 0)
            return 0;
            
        return stats.getDamageDealtTo(enemy) / getActiveTime();    
    }
    
    public FactorWeight getHitRateAgainst(String enemy) {
        int successes = stats.getHitsFor(enemy);
        int failures = stats.getMissesFor(enemy);
            
        if (successes + failures == 0)
            return new FactorWeight(0.0, 0.0);
        
        // The FactorWeight gets the hit ratio and the sample count. For example, 3 hits and 1 miss
        // give (0.75, 4.0), and no data gives (0, 0).
        return new FactorWeight(((double)successes / ((double)successes + (double)failures)), (double)(successes + failures));
    }
    
    public double getDamageTakenRate(String enemy) {
        if (getActiveTime() == 0)
            return 0;
        
        return stats.getDamageTakenFrom(enemy) / getActiveTime();
    }
    
    public FactorWeight getHitRate() {
        int successes = stats.getHits();
        int failures = stats.getMisses();
            
        if (successes + failures == 0)
            return new FactorWeight(0.0, 0.0);
            
        return new FactorWeight(((double)successes / ((double)successes + (double)failures)), (double)(successes + failures));
    }
    
    public double getDamageRate() {
        if (getActiveTime() == 0)
            return 0;
        
        // Uses damage taken from all enemies, not one.
        return stats.getDamageTaken() / getActiveTime();
    }
    
    public double getFaultRatio() {
        if (stats.getCollisionDamage() == 0)
            return 0;
                        
        // The result lies between 0 and 1, because fault damage is added only together with
        // collision damage.
        return stats.getFaultDamage() / stats.getCollisionDamage();
    }
}
