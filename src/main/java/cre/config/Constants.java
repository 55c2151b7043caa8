package cre.config;

/**
 * Global configuration class, containing heuristic-defining values for the Robot.
 */
public class Constants {
	/**
	 * The gun heat lost each tick: the battle's gun cooling rate.
	 */
	public static double gunCoolingRate=0.1;
	
	/**
	 * The width of a robot; a bullet within half of it from a robot's center hits it.
	 */
	public static double robotWidth;

	
	/**
	 * The width of the battlefield.
	 */
	public static double fieldWidth;

	/**
	 * The height of the battlefield.
	 */
	public static double fieldHeight;

	/**
	 * The length of the battlefield's diagonal.
	 */
	public static double fieldDiagonal;

	/**
	 * The robot's logging level: 3 warnings, 4 information and drawing, 5 debugging.
	 */
	public static int logLevel = 3;

	/**
	 * Defines whether the Robot's debug() calls will output to the console.
	 */
	public static boolean debugMode = false;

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
	 * Whether the robot rams a weak, close target while firing small bullets at it.
	 */
	public static boolean useRamFire=true;

	/**
	 * Defines the numerical precision of the "distance to target" specification.
	 */
	public static int bulletDistanceSteps=20;

	/**
	 * Ticks of a target's path predicted straight ahead before it may turn.
	 */
	public static int straightSteps=3;

	/**
	 * The hit rate below which a gun is not worth its use.
	 */
	public static double minHitRate=.2;
	
	/**
	 * Own energy below which the robot saves it: it neither orbits nor surfs, and fires
	 * small bullets.
	 */
	public static int lowEnergy=12;
	
	/**
	 * The bullet power while the robot's energy is low.
	 */
	public static double lowEnergyPower=.5;

	/**
	 * Own energy at or below which the robot neither rams nor fires at a moving target.
	 */
	public static int criticalEnergy=2;
	
	/**
	 * The energy that ram-fire leaves its target at first; it shrinks a little each tick.
	 */
	public static double ramFireReserve=3.6;

	/**
	 * Defines how recent data may be, in milliseconds.
	 */
	public static double maxTimeMs=5*60*1000;

	/**
	 * The distance within which an enemy pushes the robot away.
	 */
	public static double enemyRange=200d;

	/**
	 * The distance within which a wall pushes the robot away.
	 */
	public static double wallRange=150d;

	/**
	 * The weight of the walls' push; it grows when the robot hits a wall and decays back to 1.
	 */
	public static double wallMass=1;

	/**
	 * The scale of the push of an enemy wave's virtual bullets.
	 */
	public static double waveForceScale=.02;

	/**
	 * The distance from the battlefield's center within which it pushes the robot away.
	 */
	public static double centerRange;

	/**
	 * The weight of the center's push.
	 */
	public static double centerMass=10d;

	/**
	 * The distance of the orbit point from the target, and within which the guns fire at full
	 * power.
	 */
	public static double farRange=200d;

	/**
	 * Angles in degrees and distances of the movement, and the limits of the navigation tactics.
	 */
	public static double orbitAngle=135d;
	public static double maxTurnRate=180d;
	public static double preferredDistance=85d;
	public static double maxPursuitDistance=100d;
	public static double reverseAngle=157;
	public static double maxDamageTakenRate=.4d;
	
	public static int maxDodgeOpponents=2;

	public static int maxOrbitOpponents=4;
	public static int minCornerOpponents=4;
	public static int meleeOpponents=5;
	
	/**
	 * How fast the shadows on an enemy wave fade with the ticks left before it arrives.
	 */
	public static double DECAY_RATE=0.06666666666666667;

	public static int approachSpeed=6;
	/**
	 * The distance within which a weak target is rammed.
	 */
	public static double ramDistance=100d*1.5d;

	public static double maxRamEnergy=15;

	public static double maxChargeEnergy=12.6;

	public static int energyBins=1;

	public static double lateralStep=15d;

	public static double angleStep=30d;
	public static double diagonalAngle=45d;
	public static double wideAngle=60d;
	public static double rightAngle=90d;
	public static double halfArc=180d;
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

	/** Whether all targets are drawn, not only the primary one. */
	public static boolean enabled=true;
}
