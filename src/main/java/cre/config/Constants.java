package cre.config;

/**
 * Global configuration class, containing heuristic-defining values for the Robot.
 */
public class Constants {
	/**
	 * Determines the level of smoothing applied to rotational changes of the gun.
	 */
	public static double aimSmoothing=0.1;
	
	/**
	 * Defines the base velocity of waves.
	 */
	public static double waveSpeedBase;

	
	/**
	 * Defines an absolute distance limit below which a given 
	 * opponent should no longer be tracked as the enemy target.
	 */
	public static double minRange;

	/**
	 * Defines an absolute distance limit above which a given
	 * opponent should never be tracked as the enemy target.
	 */
	public static double maxRange;

	/**
	 * Defines the minimum distance between a predicted position 
	 * and the robot's wall.
	 */
	public static double edgeMargin;

	/**
	 * Defines the number of segments to break each tick
	 * advanced during tick-by-tick prediction.
	 */
	public static int moveSegments = 3;

	/**
	 * Defines whether the Robot's debug() calls will output to the console.
	 */
	public static boolean debugMode = false;

	/**
	 * Unlike the fields around it, this carries no description; its value is 60.
	 */
	public static int sampleWindow=60;

	/**
	 * Defines the minimum number of samples to be taken during
	 * tracking before analysis can take place.
	 */
	public static int minSamples=20;

	/**
	 * Defines the maximum number of samples to be taken during
	 * tracking.
	 */
	public static int maxSamples=40;
	
	/**
	 * Defines the length of the target's metaposition history
	 * in the EnemyTarget.
	 */
	public static int historyLength=80;

	/**
	 * Defines the number of ticks of history considered when
	 * analysing a target.
	 */
	public static int  MAX_HISTORY=500;
	
	/**
	 * Sets whether the IndexedTargetGun should compare ranges
	 * based on virtual bullet progress.
	 */
	public static boolean useVirtualGun=true;

	/**
	 * Defines the numerical precision of the "distance to target" specification.
	 */
	public static int bulletDistanceSteps=20;

	/**
	 * Defines how many times all targeting components should
	 * run before doing a complete recalc.
	 */
	public static int retryCount=3;

	/**
	 * Declares the weight that a newly refit gun should be assigned.
	 * Expected value is between 0 and 1.
	 */
	public static double learningRate=.2;
	
	/**
	 * Defines the number of "buckets" into which the range to the
	 * target will be split up.
	 */
	public static int bucketCount=12;
	
	/**
	 * Defines the factor by which entries of the existing
	 * profile will be decayed when refitting to new data.
	 */
	public static double decayFactor=.5;

	/**
	 * Defines the minimum number of items needed to qualify a pattern.
	 */
	public static int minPatternSize=2;
	
	/**
	 * Unlike the fields around it, this carries no description; its value is 3.6.
	 */
	public static double wallSpacing=3.6;

	/**
	 * Defines how recent data may be, in milliseconds.
	 */
	public static double maxTimeMs=5*60*1000;

	/**
	 * Defines the offset from the field edges within which a point
	 * can be considered "in" the field.
	 */
	public static double wallPadding=200d;

	/**
	 * Unlike the fields around it, this carries no description; its value is 150.
	 */
	public static double closeRange=150d;

	/**
	 * Defines a weighting factor meant to ensure that scores never round
	 * to zero.
	 */
	public static double baseWeight=1;

	/**
	 * Defines an offset from another floating-point value within which
	 * values are treated as equivalent.
	 */
	public static double epsilon=.02;

	/**
	 * Defines a limit above which weapon power may never be calculated.
	 */
	public static double energyThreshold;

	/**
	 * Defines a limit below which weapon power will be raised.
	 */
	public static double minEnergy=10d;

	/**
	 * Unlike the fields around it, this carries no description; its value is 200.
	 */
	public static double farRange=200d;

	/**
	 * These fields are public, mutable and static, so a change made anywhere is seen by every
	 * reader in the same JVM.
	 */
	public static double gunAngleLimit=135d;
	public static double maxTurnRate=180d;
	public static double preferredDistance=85d;
	public static double battlefieldWidth=100d;
	public static double hitAngle=157;
	public static double riskWeight=.4d;
	
	public static int fireDelayTicks=2;

	public static int surfSegments=4;
	public static int surfBins=4;
	public static int neighborCount=5;
	
	/**
	 * Equals 1/15 written out as a decimal literal.
	 */
	public static double DECAY_RATE=0.06666666666666667;

	public static int bulletBins=6;
	/**
	 * Evaluates to 150, the same value as closeRange.
	 */
	public static double targetDistance=100d*1.5d;

	public static double turnStep=15;

	public static double bulletVelocityBase=12.6;

	public static int energyBins=1;

	public static double lateralStep=15d;

	public static double angleStep=30d;
	public static double diagonalAngle=45d;
	public static double wideAngle=60d;
	public static double rightAngle=90d;
	public static double halfArc=180d;
	/**
	 * halfArc, fullArc and backArc all hold 180.
	 */
	public static double fullArc=180d;
	public static double longHistory=200d;
    public static double backArc=180d;

	/**
	 * Ticks between two selections of the primary target.
	 */
	public static int scanTimeout=30;

	/**
	 * Strength of the inverse-square pull of a gravity point.
	 */
	public static double GRAVITY_CONSTANT=90000d;

	/**
	 * Virtual bullets in each enemy wave: the aimed one, and with 2 its mirror too.
	 */
	public static int shotsPerWave=2;

	/** Whether CRE is enabled. */
	public static boolean enabled=true;
}
