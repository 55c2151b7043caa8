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

/**
 * Registers three tactic managers, one each for movement, aiming and radar, and then initializes
 * them together once all tactics are added.
 */
public class Karolos extends TargetingRobot {

    @Override
    protected final void initStrategies() {
        // The managers rank their tactics with the given comparator, so the order of the addTactic
        // calls below is not necessarily the order of use.
        register(dodgeGun = new TacticManager(this, new WaveScoreComparator()));

        // Dodge bullets
        dodgeGun.addTactic(new AgwsCornerNav(this));

        dodgeGun.addTactic(new OrbitalNav(this));

        // Aim and shoot
        register(aimGun = new TacticManager(this, new PriorityComparator()));

        aimGun.addTactic(new AbstractFire(this));

        aimGun.addTactic(new StatisticalFire(this));

        // Running radar
        register(ramGun = new TacticManager(this, new RadarNameComparator()));

        ramGun.addTactic(new FireLockRadar(this));

        ramGun.addTactic(new TargetLockRadar(this));

        // Runs last so every manager already holds its full set of tactics when it is initialized.
        initializeAll();
    }
}
