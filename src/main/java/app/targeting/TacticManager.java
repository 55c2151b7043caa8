/*
 * Holds a list of Tactic objects, keeps one as current and runs it on each update. addTactic and
 * selectInitial must come before update, which dereferences current. selectBest keeps the
 * applicable tactics, or all of them if none apply, and takes the first one that has never been
 * active. Failing that, it takes the greatest by the comparator. Switching resumes the outgoing
 * tactic and pauses the incoming one, which is how Tactic measures active time. Static helpers
 * cover angle conversion, clamping and robocode bullet and turn formulas.
 */
package app.targeting;

import cre.config.Constants;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import robocode.Rules;

public class TacticManager {
    private TargetingRobot robot;       
    /**
     * Ranks tactics inside a TreeSet in selectBest, so tactics it reports as equal are kept only
     * once there.
     */
    private Comparator comparator;      
    private Tactic current;             
    private ArrayList tactics;          
    
    public TacticManager(TargetingRobot robot, Comparator comparator) {
        this.robot = robot;
        this.comparator = comparator; 
        tactics = new ArrayList();
    }
    
    public final void addTactic(Tactic tactic) {
        if(tactic != null) {
            tactics.add(tactic);
        }
    }
    
    public final void resumeCurrent() {
        if (current != null)
            current.resume();
    }
                    
    public final void selectInitial() {
        // An empty list is reported as a NullPointerException with a message.
        if (tactics.size() == 0)
            throw new NullPointerException("Manager enabled with no tactics added");
  
        this.selectBest();
        
        if (current == null)
            throw new NullPointerException("There are no valid tactics for the circumstances");
    }
    
    public final void update() {      
        // && binds tighter than ||. Reselection happens if the tactic has run past maxSamples and
        // is no longer applicable, or has run past historyLength either way. If selectBest keeps
        // the same tactic, pauseStart is not reset, so this stays true and reselection repeats on
        // each update.
        if (current.getTimeSincePause() > Constants.maxSamples && !current.isApplicable() || current.getTimeSincePause() > Constants.historyLength) { 
            this.selectBest();
        }
            
        current.act();
    }
    
    protected final void selectBest() {
        Tactic best = null;
        Tactic tactic = null;
        Iterator iter = null;        
        Collection compatible = new ArrayList();
        
        iter = (Iterator) tactics.iterator();
            
        while (iter.hasNext()) {
            tactic = (Tactic) iter.next();
                    
            if (tactic.isApplicable()) 
                compatible.add(tactic);
        }
        
        // When no tactic is applicable, all of them are considered, so selectBest still chooses
        // one whenever the list is non-empty.
        if (compatible.size() == 0) {
            compatible.addAll(tactics);
        }   
        
        iter = (Iterator) compatible.iterator();
        
        while (iter.hasNext()) {
            tactic = (Tactic) iter.next();

            // A tactic that has never been selected has zero active time and wins in list order,
            // so each tactic is tried before the comparator is consulted.
            if (tactic.getActiveTime() == 0) {
                best = tactic;
                break;
            }    
        }    

        if (best == null) {
            TreeSet ordered = new TreeSet(comparator);
            
            ordered.addAll(compatible);    
            // last() returns the element the comparator ranks highest.
            best = (Tactic) ordered.last();
        }
            
        // Tactics are compared by name, so one that shares the current tactic's name does not
        // trigger a switch.
        if (current == null || !current.getName().equals(best.getName())){
            robot.helper.info("New Tactic Selected: " + best.getName());
            
            // Resume adds the outgoing tactic's selected span to its activeTime, and pause stamps
            // the start for the incoming one.
            if (current != null) 
                current.resume();
                
            current = best;
            current.pause();
        }
    }
    
    public final void paint(Graphics2D g) {
        Tactic tactic;
        Iterator iter;
        
        for (iter = (Iterator) tactics.iterator(); iter.hasNext();) {
            tactic = (Tactic) iter.next();
            tactic.paint(g);
        }
    }
    
    public final Tactic getCurrent() {
        return current;    
    }
        
    public final ArrayList<Tactic> getTactics() {
        return tactics;
    }
        
    /**
     * Matches the exact runtime class, not subclasses, and takes the first match. An unknown class
     * leaves current unchanged.
     */
    public final void selectTactic(Class tacticClass) {
        Tactic tactic;
            
        for(Iterator iter = (Iterator) tactics.iterator(); iter.hasNext();) {
            tactic = (Tactic) iter.next();
                
            if (tactic.getClass().equals(tacticClass)) {
                robot.helper.info("Selecting requested tactic: " + tactic.getName());
                
                if (current != null)
                    current.resume();
                    
                current = tactic;
                current.pause();
                        
                return;
            }
        }
    }
    
    /**
     * robot and comparator stay null here, and both are needed when selectBest orders tactics or
     * switches.
     */
    public TacticManager() {
        tactics = new ArrayList();
    }
    
    /********************
      Helper Functions
      ********************/
       
    public static double toCompassAngle(double angle) {        
        double value;

        // For angle 180, 90-180 = -90 normalizes to 270.
        value = 90.0 - angle;

        return normalizeBearing(value);
    }

    public static double toMathRadians(double angle) {        
        double value;
    
        // Angle 0 gives PI/2. Angle 2PI gives PI/2-2PI, which the loop lifts back to PI/2, for a
        // result in [0, 2PI).
        for (value = (Math.PI / 2.0f) - angle; value < 0; 
               value += (Math.PI * 2.0f));
        
        for (;value >= Math.PI * 2.0f; value -= Math.PI * 2.0f);
          
        return value;
    }
    
    public static double angleBetween(Point2D.Double a, Point2D.Double b) {
        // The result is in degrees, measured from the +x axis toward +y, within (-180, 180].
        double angle = Math.atan2(b.y - a.y, b.x - a.x);
        
        return Math.toDegrees(angle);           
    }

    public static double normalizeDegrees(double value) {
        // Steps by 360 into [-180, 180]. Both ends are kept, so -180 and 180 are left as they are.
        for (; value < -180; value += 360);
        for (; value > 180; value -= 360);
        
        return value;
    }
        
    public static double normalizeRadians(double value) {
        for (; value < -Math.PI ; value += Math.PI * 2);
        for (; value > Math.PI ; value -= Math.PI * 2);    
    
        return value;
    }
    
    /**
     * For compare 3, value 5 gives 3 and -5 gives -3. compare is taken as a non-negative bound.
     */
    public static double clampAbs(double value, double compare) {
        if (value > compare) {
         	value = compare;
        }
        else if (value < (0 - compare)) {
            value = 0 - compare;
        }
    
        return value;
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(value, max));
    }

    public static double normalizeBearing(double value) {
        for (; value < 0; value += 360);
        for (; value >= 360; value -= 360);
        
        return value;
    }

    public static double bulletDamage(double firepower) {
        double damage;
        
        // Power 0.5 gives 2, and power 2 gives 8 + 2*(2-1) = 10.
        damage = 4 * firepower;

        if(firepower > 1) {
            damage += 2 * (firepower - 1);
        }
        
        return damage;
    }
       
    public static double getMaxTurnRate(double velocity) {
        // At velocity 8 this is 10 - 6 = 4 degrees per tick. A negative velocity would raise it,
        // so callers pass a speed.
        return Rules.MAX_TURN_RATE - 0.75 * velocity;
    }
    
    /* Speed of a bullet fired with the given power */
    public static double bulletSpeed(double factor) {
        // Power 3 gives 20 - 9 = 11.
        return (20 - (factor * 3));
    }  
    
    /* Ticks until the gun has cooled after firing a bullet of the given power */
    public static double getCoolingTime(double power) {
        // Power 3 gives (1 + 0.6) / gunCoolingRate.
        return (1 + power / 5) / Constants.gunCoolingRate;
    }
}
