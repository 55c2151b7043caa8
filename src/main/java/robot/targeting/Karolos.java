/*
 * Concrete robot that sets up movement, gun and radar tactic managers, gives each its own
 * comparator and two tactics, and then initializes them all.
 */
package robot.targeting;

import app.targeting.TacticManager;
import app.targeting.TargetingRobot;
import cre.d.gun.AbstractFire;
import cre.d.gun.PriorityComparator;
import cre.d.gun.StatisticalFire;
import app.nav.AgwsCornerNav;
import app.nav.OrbitalNav;
import app.nav.WaveScoreComparator;
import radar.lock.FireLockRadar;
import radar.lock.RadarNameComparator;
import radar.lock.TargetLockRadar;

public class Karolos extends TargetingRobot {

    @Override
    protected final void initStrategies() {
        // The assignment inside register sets the inherited navManager field and registers that
        // same manager in one step; tactics are added to it only afterward.
        register(navManager = new TacticManager(this, new WaveScoreComparator()));

        // Dodge bullets
        navManager.addTactic(new AgwsCornerNav(this));

        navManager.addTactic(new OrbitalNav(this));

        // Aim and shoot
        register(gunManager = new TacticManager(this, new PriorityComparator()));

        gunManager.addTactic(new AbstractFire(this));

        gunManager.addTactic(new StatisticalFire(this));

        // Running radar
        register(radarManager = new TacticManager(this, new RadarNameComparator()));

        radarManager.addTactic(new FireLockRadar(this));

        radarManager.addTactic(new TargetLockRadar(this));

        // Called last, after every manager is registered and holds its tactics.
        initializeAll();
    }
}
