/*
 * Runs one battle in the real Robocode engine and collects what the tests check afterwards. The
 * engine calls onTurnEnded after each turn, which keeps the turn snapshot and appends each robot's
 * console text under its name, and onBattleCompleted once, which keeps the sorted results. run
 * returns only when the battle is over, so results, output and turns are complete when a test
 * reads them.
 */
package battle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs a battle in the real engine, with the robots found under the ROBOTPATH directory, and
 * keeps the results, each robot's console text and each turn's robot positions.
 */
public final class Battle extends BattleAdaptor {
    public static final String KAROLOS = "robot.targeting.Karolos*";
    public static final String TARGETING = "app.targeting.TargetingRobot*";

    /**
     * Null until onBattleCompleted has been called.
     */
    public BattleResults[] results;
    /** Console text per robot name, all rounds. */
    public final Map<String, StringBuilder> output = new HashMap<String, StringBuilder>();
    /** Each turn's robots and bullets. */
    public final List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();

    public static Battle run(String robots, int rounds) {
        return run(robots, rounds, 800, 600);
    }

    public static Battle run(String robots, int rounds, int width, int height) {
        // The engine's home directory, created if it does not exist.
        File home = new File("target/home");
        home.mkdirs();
        RobocodeEngine engine = new RobocodeEngine(home);
        Battle battle = new Battle();
        engine.addBattleListener(battle);
        // The true argument makes runBattle wait until the battle is over, so the listener's
        // fields are filled when the engine is closed and run returns.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(width, height),
                engine.getLocalRepository(robots)), true);
        engine.close();
        return battle;
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
        results = event.getSortedResults();
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
        turns.add(event.getTurnSnapshot());
        for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
            StringBuilder text = output.get(robot.getName());
            // The first turn a robot appears in creates its text buffer.
            if (text == null)
                output.put(robot.getName(), text = new StringBuilder());
            text.append(robot.getOutputStreamSnapshot());
        }
    }

    /**
     * Matches the team leader name exactly; a name with no result fails the test with an
     * AssertionError naming it.
     */
    public BattleResults resultOf(String name) {
        for (BattleResults r : results)
            if (r.getTeamLeaderName().equals(name))
                return r;
        throw new AssertionError("no result for " + name);
    }

    public String outputOf(String name) {
        StringBuilder text = output.get(name);
        // A robot with no collected text gives an empty string, not null.
        return text == null ? "" : text.toString();
    }
}
