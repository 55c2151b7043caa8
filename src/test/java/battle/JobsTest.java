/*
 * Runs each job of the robots in a real battle through Battle.run and checks the sorted results,
 * the robot's console text and its position, energy, velocity or bullets in each turn snapshot.
 * Console text fails a test when it shows an exception or a stack trace. Positions are judged on
 * an 800 by 600 field, the size Battle.run uses by default.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * The jobs, each in a battle of the real engine.
 */
public class JobsTest {

    private static void assertNoException(Battle battle, String robot) {
        String text = battle.outputOf(robot);
        // Fails on the word Exception or on a line with a tab then "at ", as a printed stack trace
        // has; the message shows the whole text.
        assertFalse(text, text.contains("Exception") || text.contains("\tat "));
    }

    /**
     * Throws an AssertionError with the name when the robot is not in the turn.
     */
    private static IRobotSnapshot find(ITurnSnapshot turn, String name) {
        for (IRobotSnapshot robot : turn.getRobots())
            if (robot.getName().equals(name))
                return robot;
        throw new AssertionError(name);
    }

    /** Turns a robot lived, and of those the ones it touched a wall and the ones near a corner. */
    private static int[] placeCounts(Battle battle, String name, int minAlive) {
        int[] counts = new int[3];
        for (ITurnSnapshot turn : battle.turns) {
            int alive = 0;
            for (IRobotSnapshot robot : turn.getRobots())
                if (robot.getState() != RobotState.DEAD)
                    alive++;
            IRobotSnapshot me = find(turn, name);
            if (alive < minAlive || me.getState() == RobotState.DEAD)
                continue;
            double dx = Math.min(me.getX(), 800 - me.getX());
            double dy = Math.min(me.getY(), 600 - me.getY());
            counts[0]++;
            if (dx < 18.5 || dy < 18.5)
                counts[1]++;
            if (Math.hypot(dx, dy) < 250)
                counts[2]++;
        }
        return counts;
    }

    @Test
    public void karolosFightsADuel() {
        Battle battle = Battle.run(Battle.KAROLOS + ",sample.Fire", 3);
        BattleResults karolos = battle.resultOf(Battle.KAROLOS);
        assertEquals(3, karolos.getFirsts() + karolos.getSeconds());
        assertTrue(karolos.getBulletDamage() > 0);
        assertNoException(battle, Battle.KAROLOS);
        int[] counts = placeCounts(battle, Battle.KAROLOS, 0);
        // Wall contact must stay under one turn in thirty: of 3000 counted turns, at most 99 may
        // touch a wall.
        assertTrue("touched a wall in " + counts[1] + " of " + counts[0] + " turns", counts[1] * 30 < counts[0]);
    }

    @Test
    public void karolosKeepsToTheCornersInAMelee() {
        Battle battle = Battle.run(Battle.KAROLOS + ",sample.Fire,sample.SpinBot,sample.Walls,sample.Corners,sample.Crazy", 10);
        assertNoException(battle, Battle.KAROLOS);
        // Ten rounds, as a round that starts far from the corners may spend half its turns on the way.
        // While all five opponents live: within 250 of a corner, which is 41% of the field
        int[] counts = placeCounts(battle, Battle.KAROLOS, 6);
        assertTrue("near a corner in " + counts[2] + " of " + counts[0] + " turns", counts[2] * 100 > counts[0] * 55);
    }

    @Test
    public void karolosRamsAWeakCloseEnemyWithLowPowerBullets() {
        // Six rounds, as in some the duck falls to the bullets before it is rammed
        Battle battle = Battle.run(Battle.KAROLOS + ",sample.SittingDuck", 6);
        assertTrue(battle.resultOf(Battle.KAROLOS).getRamDamage() > 0);
        assertNoException(battle, Battle.KAROLOS);
        Set<Integer> seen = new HashSet<Integer>();
        int closeShots = 0;
        for (ITurnSnapshot turn : battle.turns) {
            IRobotSnapshot me = find(turn, Battle.KAROLOS);
            IRobotSnapshot duck = find(turn, "sample.SittingDuck");
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // A bullet stays in the snapshots for several turns; the set of ids makes each one
                // count once, at the first turn it is seen.
                if (bullet.getOwnerIndex() != me.getRobotIndex() || !seen.add(bullet.getBulletId()))
                    continue;
                double distance = Math.hypot(me.getX() - duck.getX(), me.getY() - duck.getY());
                // Only shots fired while the duck is below 12 energy and within 150 must be of
                // power at most 1, and at least one such shot must occur.
                if (duck.getEnergy() < 12 && distance < 150) {
                    closeShots++;
                    assertTrue("power " + bullet.getPower(), bullet.getPower() <= 1);
                }
            }
        }
        assertTrue(closeShots > 0);
    }

    @Test
    public void targetingRobotFightsWithItsOwnTactics() {
        Battle battle = Battle.run(Battle.TARGETING + ",sample.Crazy", 2);
        BattleResults robot = battle.resultOf(Battle.TARGETING);
        assertEquals(2, robot.getFirsts() + robot.getSeconds());
        assertTrue(robot.getBulletDamage() > 0);
        assertNoException(battle, Battle.TARGETING);
        double travelled = 0;
        IRobotSnapshot last = null;
        for (ITurnSnapshot turn : battle.turns) {
            IRobotSnapshot me = find(turn, Battle.TARGETING);
            // Sums the speed of each turn after the first while the robot lives; the sum is the
            // distance covered and must exceed 1000.
            if (last != null && me.getState() != RobotState.DEAD)
                travelled += Math.abs(me.getVelocity());
            last = me;
        }
        assertTrue("travelled " + travelled, travelled > 1000);
    }

    @Test
    public void profilesAreSavedAndLoadedAtTheNextBattle() throws Exception {
        // Deleting the saved profiles first makes the first battle start without any, whatever
        // earlier runs left there.
        File data = new File(System.getProperty("ROBOTPATH"), "robot/targeting/Karolos.data");
        for (File file : data.exists() ? data.listFiles() : new File[0])
            file.delete();

        Battle first = Battle.run(Battle.KAROLOS + ",sample.SittingDuck", 1);
        assertTrue(first.outputOf(Battle.KAROLOS).contains("No profile data"));
        String text = new String(Files.readAllBytes(new File(data, "targetProfiles.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("TargetProfile [name=sample.SittingDuck"));

        // The second battle must load the file the first one wrote, so it no longer reports
        // missing profile data.
        Battle second = Battle.run(Battle.KAROLOS + ",sample.SittingDuck", 1);
        assertFalse(second.outputOf(Battle.KAROLOS).contains("No profile data"));
        assertNoException(second, Battle.KAROLOS);
    }
}
