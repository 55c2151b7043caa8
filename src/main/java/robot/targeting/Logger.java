/*
 * Level-filtered console logger: each call prints only when its level number is at or below the
 * configured level, and writes the tick, the level name and the text to a robot's output stream.
 */
package robot.targeting;

import robocode.Robot;

/**
 * A simple logging utility to provide conditional logging
 *
 */
public final class Logger {

    /**
     * Singleton object
     */
    private static Logger instance;
    /**
     * Logging level names
     */
    private static final String[] LEVEL_NAMES = new String[] { "  OFF",
                                                                  "FATAL",
                                                                  "ERROR",
                                                                  " WARN",
                                                                  " INFO",
                                                                  "DEBUG",
                                                                  "  ALL" };
    /**
     * Current logging level
     */
    private int level = 5;
    /**
     * Robot used for output
     */
    private Robot robot;

    /**
     * Sets level 4 (INFO) whatever value is passed, and sets neither the robot nor the static
     * instance.
     */
    public Logger(int level) {
        
        this.level = 4;
    }
    
    /**
     * Registers itself as the static instance, so every Logger from then on prints through this
     * robot.
     */
    public Logger(Robot robot, final int level) {
        instance = this;
        this.robot = robot;
        this.level = level;
    }

    public final int getLevel() {
        return level;
    }

    private void log(final int level, final String message) {
        if (this.level >= level) {
            // The level indexes LEVEL_NAMES, running from 2 for error to 6 for verbose (ALL); at
            // configured level 4, info prints but debug does not.
            instance.robot.out.println(String.format("%5s %s: %s", instance.robot.getTime(), LEVEL_NAMES[level],
                    message));
        }
    }

    public final void error(final String message) {
        log(2, message);
    }

    public final void warn(final String message) {
        log(3, message);
    }

    public final void info(final String message) {
        log(4, message);
    }

    public final void debug(final String message) {
        log(5, message);
    }

    public final void verbose(final String message) {
        log(6, message);
    }
}
