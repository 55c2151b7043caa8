package cre.targeting;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

import app.targeting.FakeRobot;
import robot.targeting.EnemyTarget;
import robot.targeting.Wave;

public class BinnedGunTest {

    /** An enemy scanned 320 away, due north of our robot at (400, 100), at speed 5 heading east. */
    private static EnemyTarget enemy(FakeRobot robot) {
        robot.at(1, 400, 100, 0, 0);
        return robot.scan("enemy", 0, 320, 90, 5);
    }

    @Test
    public void segmentIndexCombinesTheAxesReadings() {
        FakeRobot robot = new FakeRobot();
        EnemyTarget target = enemy(robot);
        // Velocity 5 is segment 2 of 4, distance 320 segment 2 of 4
        Gun gun = new BinnedGun(33, new Axis[] { new Velocity(), new Distance() }, 2);
        // Velocity segment times the 4 distance segments plus the distance segment: 2 * 4 + 2 =
        // 10.
        assertEquals(2 * 4 + 2, gun.getCurrentIndex(target));

        // Recorded before the power was known; decoding reads only the power anew
        gun = new BinnedGun(33, new Axis[] { new Velocity(), new FirePower() }, 2);
        target.setBulletPower(0);
        int recorded = gun.getCurrentIndex(target);
        // Power 0 is segment 0 of FirePower's 3, leaving only 2 * 3.
        assertEquals(2 * 3, recorded);
        target.setBulletPower(3);
        assertEquals(2 * 3 + 2, gun.decodeIndex(recorded, target));
    }

    @Test
    public void gunLearnsWhereTheTargetWent() {
        FakeRobot robot = new FakeRobot();
        EnemyTarget target = enemy(robot);
        Wave wave = new Wave(robot.getPosition(), target, 3, 1);
        Gun gun = new BinnedGun(33, new Axis[0], 2);
        // An untrained 33-bin gun reports the middle bin, 16, for guess factor 0.
        assertEquals(16, gun.getMaxIndex(0));

        // The target turned up half its escape angle to the side it moves to
        double angle = wave.getAbsoluteBearing() + wave.getDirection() * wave.maxEscapeAngle() / 2;
        Point2D.Double seen = new Point2D.Double(400 + 320 * Math.sin(angle), 100 + 320 * Math.cos(angle));
        gun.recordWave(seen, wave, 0);
        // Guess factor 0.5 maps to 16 + 0.5 * 16 = 24.
        assertEquals(24, gun.getMaxIndex(0));
        // Beyond the escape angle the guess factor stays at its bound
        angle = wave.getAbsoluteBearing() + wave.getDirection() * wave.maxEscapeAngle() * 2;
        assertEquals(1, wave.guessFactor(new Point2D.Double(400 + 320 * Math.sin(angle), 100 + 320 * Math.cos(angle))), 0);
        // That wave was aimed at bin 16, so it counted as a miss.
        assertEquals(0, gun.getHitRate().getFactor(), 0);

        gun.recordWave(seen, wave, 0);
        // This one is aimed at bin 24, where the target turned up: 1 hit in 2.
        assertEquals(0.5, gun.getHitRate().getFactor(), 1e-9);
        assertEquals(2, gun.getHitRate().getWeight(), 0);
        assertEquals(1.0 / 3, gun.getScore(0), 1e-9);
    }
}
