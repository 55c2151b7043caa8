package app.targeting;

import robot.targeting.EnemyTarget;
import robot.targeting.FactorWeight;
import robot.targeting.ProfileStore;
import robot.targeting.StateSnapshot;
import robot.targeting.TargetInfo;
import robot.targeting.TargetProfile;
import robot.targeting.TargetPriorityComparator;
import robot.targeting.Vector;
import cre.config.Constants;
import cre.intelligence.Intelligence;
import cre.d.gun.AbstractFire;
import cre.d.gun.DodgeFire;
import cre.d.gun.PriorityComparator;
import cre.d.gun.RammingFire;
import app.nav.BulletDodgeNav;
import app.nav.Nav;
import app.nav.RamNav;
import app.nav.WaveScoreComparator;
import radar.lock.FireLockRadar;
import radar.lock.RadarNameComparator;
import radar.lock.TargetLockRadar;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.WinEvent;

public class TargetingRobot extends TacticalRobot implements TargetInfo {

  /** Collections of tracked targets, by name */
  private Hashtable targetsByName;

  /** List of observers interested in targeting events */
  private ArrayList listeners = new ArrayList();

  /** Position history of this robot */
  private StateSnapshot positionLog;

  /** Pursuit direction vector */
  private Vector pursuitVector;

  /** Evasion direction vector */
  private Vector evasionVector;

  /** Movement vector set by the active navigation strategy */
  private Vector navigationVector;

  /** Direction vector representing expected movement vector */
  private Vector expectedMovement;

  /** Target movement vector */
  private Vector targetMovement;

  /** This tick's turn of the gun, in degrees, which the radar allows for */
  private Double gunTurn;

  /** List of currently registered strategies */
  private static ArrayList strategies = new ArrayList();

  /** Manager of the navigation tactics */
  protected static TacticManager navManager;

  /** Manager of the gun tactics */
  protected static TacticManager gunManager;

  /** Manager of the radar tactics */
  protected static TacticManager radarManager;

  /** Ramming strategy to implement ram-fire mode */
  private static Tactic ramFireStrategy = null;

  /** Helper strategy to implement ram-fire mode */
  private static Tactic ramFireHelper = null;

  /** Persistent profile record manager */
  private ProfileStore recorder;

  /** Flag that indicates if currently in ram fire mode */
  private boolean ramFire = false;

  /** Tick counter of the main loop */
  private double tick;

  public TargetingRobot() {
    this.positionLog = new StateSnapshot();
    this.targetsByName = new Hashtable();
    this.recorder = new ProfileStore(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {

    this.setColors(java.awt.Color.yellow, java.awt.Color.red, java.awt.Color.green);
    this.setBulletColor(java.awt.Color.magenta);

    // Battlefield dimensions are pushed into shared constants before any tactic runs, since the
    // tactics read these values rather than querying the robot.
    Constants.fieldWidth = this.getBattleFieldWidth();
    Constants.fieldHeight = this.getBattleFieldHeight();
    // Diagonal of the field, e.g. 800 by 600 gives 1000; the center range below is a fifth of
    // it, 200.
    Constants.fieldDiagonal = Math.sqrt(Math.pow(Constants.fieldHeight, 2) + Math.pow(Constants.fieldWidth, 2));
    Constants.centerRange = Constants.fieldDiagonal / 5.0;
    Constants.gunCoolingRate = this.getGunCoolingRate();
    Constants.robotWidth = this.getWidth();

    // Strategies live in static fields, so they survive from one round to the next within the same
    // battle; only the first round builds them, later rounds rebind the existing tactics to this
    // new robot instance.
    try {
      if ( strategies.isEmpty() ) {
        // Register the strategies that this robot should support
        initStrategies();
        ramFireStrategy = new RamNav(this);
        ramFireHelper = new RammingFire(this);
      } else {
        // Every tactic is pointed at the current robot instance, because each round creates a new
        // TargetingRobot while the static managers keep references from the previous round.
        for ( Iterator iter = strategies.iterator(); iter.hasNext(); ) {
          TacticManager manager = (TacticManager) iter.next();
          for ( Tactic tactic : manager.getTactics() ) {
            tactic.setRobot(this);
          }
        }
        // The ram-fire pair sits outside the registered managers, so it has to be rebound
        // separately.
        ramFireStrategy.setRobot(this);
        ramFireHelper.setRobot(this);
      }

      // Load the profiles before the first tick
      Intelligence.reset();
      recorder.load();
      for ( TargetProfile profile : recorder.getProfiles() ) {
        getTarget(profile.getName()).setProfile(profile);
      }

      // The loop has no exit condition; it ends only when the round ends and the platform stops
      // the thread, so the finally block is what runs cleanup.
      for ( tick = 1;; tick++ ) {

        this.positionLog.record(this);

        // Reselection happens when there is no target, the current one died, or every scanTimeout
        // ticks, so a higher priority enemy can take over periodically.
        if ( primaryTarget == null || !primaryTarget.isActive() || tick % Constants.scanTimeout == 0 ) {

          if ( this.targetsByName == null || this.targetsByName.size() == 0 ) {
            primaryTarget = null;
          } else {
            // Select the most significant active target
            TreeSet targets = new TreeSet(new TargetPriorityComparator());
            targets.addAll(this.targetsByName.values());

            // Targets are taken from the highest priority end; the loop stops at the first active
            // one or when the set runs out, and the last one taken may still be inactive, hence
            // the check below.
            EnemyTarget selected;
            do {
              selected = (EnemyTarget) targets.pollLast();
            } while ( !selected.isActive() && !targets.isEmpty() );

            if ( selected.isActive() ) {
              // Comparison is by name, so the same enemy reached through a new lookup does not
              // count as a change and does not trigger reselection.
              if ( primaryTarget == null || !primaryTarget.getName().equals(selected.getName()) ) {
                // Topmost target has changed
                if ( primaryTarget != null ) {
                  primaryTarget.setPrimary(false);
                }

                primaryTarget = selected;
                primaryTarget.setPrimary(true);
                helper.info("primaryTarget:" + primaryTarget.getName());

                // Let the managers reselect for the new target
                gunManager.selectBest();
                navManager.selectBest();
              }
            }
          }
        }
        //
        // Notify the tactics that are not current
        //
        for ( Tactic tactic : gunManager.getTactics() ) {
          if ( gunManager.getCurrent() != tactic ) {
            tactic.onBulletFired(null);
          }
        }

        for ( Tactic tactic : navManager.getTactics() ) {
          if ( navManager.getCurrent() != tactic ) {
            tactic.reset();
          }
        }

        // Strategies are updated before execute so that all queued turns, moves and shots of this
        // tick are sent in one call.
        updateStrategies();
        execute();

        if ( primaryTarget != null ) {
          for ( Tactic tactic : gunManager.getTactics() ) {
            FactorWeight acc = tactic.getHitRateAgainst(primaryTarget.getName());
            helper.debug(String.format("%s accuracy (%3.2f, %3.2f)", tactic.getName(), acc.getFactor(), acc.getWeight()));
          }

        }

        // Status output only every 15 ticks, and only at log level 4 or above, to limit the amount
        // of console text.
        if ( tick % 15 == 0 && primaryTarget != null && helper.getLevel() >= 4 ) {
          double dodgeEffectiveness = navManager.getCurrent().getDamageRate();
          String dodger = String.format("%s (%3.2f)", navManager.getCurrent().getName(), dodgeEffectiveness);

          FactorWeight acc = gunManager.getCurrent().getHitRate();
          String aim = String.format("%s (%3.2f, %3.2f)", gunManager.getCurrent().getName(), acc.getFactor(), acc.getWeight());

          String radar = radarManager.getCurrent().getName();

          out.println(String.format("%-20s %-25s %s", dodger, aim, radar));

          helper.debug(String.format("bulletDodgeFactor: %3.2f", primaryTarget.estimateBulletDodging().getFactor()));
          helper.debug(String.format("movementPredicterFactor: %3.2f", primaryTarget.estimateMovementPrediction().getFactor()));

          helper.debug("Ram-Fire is " + (ramFire ? "active" : "inactive"));
        }

        // Every 100 ticks the loop counter is compared with the game clock; a difference means
        // ticks were skipped or one tick ran the loop twice.
        if ( tick % 100 == 0 ) {
          // Test if the timer is either missing ticks (going too fast)
          // or double ticking (we are going too slow)
          if ( tick > getTime() ) {
            helper.warn("Ticking " + (tick - getTime()) + " faster than clock.");
          } else if ( tick < getTime() ) {
            helper.warn("Ticking " + (getTime() - tick) + " slower than clock.");
          }

        }

      }

    } finally {
      // Runs when the round ends and the loop is left by an exception, letting each manager resume
      // its current tactic.
      cleanup();
    }
  }

  /**
   * Initialize the strategies for this robot.
   */
  protected void initStrategies() {

    // The order of registration is the order of update in updateStrategies and of painting
    // in onPaint.
    register(navManager = new TacticManager(this, new WaveScoreComparator()));
    navManager.addTactic(new Nav(this));
    navManager.addTactic(new BulletDodgeNav(this));

    register(gunManager = new TacticManager(this, new PriorityComparator()));
    gunManager.addTactic(new AbstractFire(this));
    gunManager.addTactic(new DodgeFire(this));

    register(radarManager = new TacticManager(this, new RadarNameComparator()));
    radarManager.addTactic(new FireLockRadar(this));
    radarManager.addTactic(new TargetLockRadar(this));

    // Must come after all three managers are registered, since initializeAll only reaches managers
    // in the list.
    initializeAll();
  }

  /**
   * Register the strategy with the robot
   * 
   * @param strategy Strategy to register
   */
  public static void register(TacticManager strategy) {
    // Null is ignored, so a failed construction does not put a null into the list that later loops
    // cast and call.
    if ( strategy != null ) {
      synchronized (strategies) {
        strategies.add(strategy);
      }
    }

  }

  /**
   * Cleanup all registered strategies */
  private static void cleanup() {
    synchronized (strategies) {
      for ( Iterator iter = strategies.iterator(); iter.hasNext(); ) {
        TacticManager strategy = (TacticManager) iter.next();
        strategy.resumeCurrent();
      }
    }
  }

  /** Select the initial tactic of every registered strategy */
  public static void initializeAll() {
    synchronized (strategies) {
      for ( Iterator iter = strategies.iterator(); iter.hasNext(); ) {
        TacticManager strategy = (TacticManager) iter.next();
        strategy.selectInitial();
      }
    }
  }

  /**
   * Update currently registered strategies */
  private void updateStrategies() {
    // While ram-fire applies, only the ram pair and radarManager act this tick and the other managers
    // are skipped; the message is logged once when the mode switches, not every tick.
    if ( Constants.useRamFire ) {
      if ( ramFireStrategy.isApplicable() ) {
        if ( !ramFire ) {
          // Relies on primaryTarget being set whenever ram-fire applies.
          helper.info("Activating Ram-Fire for " + primaryTarget.getName() + "!");
          ramFire = true;
        }
        ramFireStrategy.act();
        ramFireHelper.act();
        radarManager.update();

        return;
      } else if ( ramFire ) {
        helper.info("Deactivating Ram-Fire");
        ramFire = false;
      }
    }

    synchronized (strategies) {
      for ( Iterator iter = strategies.iterator(); iter.hasNext(); ) {
        TacticManager manager = (TacticManager) iter.next();
        manager.update();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBulletHit(BulletHitEvent event) {
    super.onBulletHit(event);
    // Looked up without creating a target, so a hit on a robot that was never scanned changes
    // nothing.
    EnemyTarget target = (EnemyTarget) targetsByName.get(event.getName());
    if ( target != null ) {
      target.onBulletHit(event);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onHitByBullet(HitByBulletEvent event) {
    super.onHitByBullet(event);
    // Uses getTarget so that a shooter never scanned before still gets an entry to record the hit.
    EnemyTarget source = this.getTarget(event.getName());
    source.onHitByBullet(event);
  }

  @Override
  public void onScannedRobot(ScannedRobotEvent scan) {

    // Update tracking information for the latest scanned target
    EnemyTarget target = this.getTarget(scan.getName());
    // A non-null result means the scan detected that this enemy fired; only then are observers
    // notified.
    TargetFiredEvent firedEvent = target.update(this, scan);

    Intelligence.analyzeIntelligence(target, this.positionLog);

    if ( firedEvent != null ) {
      for ( Iterator iter = listeners.iterator(); iter.hasNext(); ) {
        Observer handler = (Observer) iter.next();
        handler.handle(firedEvent);
      }
    }

    // Called last so the superclass sees the target state already updated by this scan.
    super.onScannedRobot(scan);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onRobotDeath(RobotDeathEvent event) {
    // Save the profile of the dead robot
    try {
      // Profile is stored before the target is deactivated; failures are swallowed so a bad
      // profile cannot stop the death handling.
      recorder.updateProfile(new TargetProfile(getTarget(event.getName())));
    } catch ( Exception e ) {
      // Ignore any exceptions resulting from saving the profile
    }

    // Disable the tracking target
    EnemyTarget target = (EnemyTarget) this.targetsByName.get(event.getName());
    target.setActive(false);

    // Clearing the primary target forces the main loop to select a new one on its next tick.
    if ( primaryTarget != null ) {
      primaryTarget.setPrimary(false);
    }
    primaryTarget = null;
    pursuitVector = null;
    targetMovement = null;
    gunTurn = null;

    super.onRobotDeath(event);
  }

  @Override
  public void onSkippedTurn(SkippedTurnEvent event) {
    helper.warn("Skipped Turn");
    System.err.println("Skipped Turn");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDeath(DeathEvent event) {
    try {
      // Saving is attempted with the current primary target, which may be null after the last
      // enemy died; any error is swallowed so the save below still runs.
      recorder.updateProfile(new TargetProfile(primaryTarget));
    } catch ( Exception e ) {
      // Ignore any exceptions resulting from saving the profile
    }

    recorder.save();
    super.onDeath(event);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onWin(WinEvent event) {
    try {
      recorder.updateProfile(new TargetProfile(primaryTarget));
    } catch ( Exception e ) {
      // Ignore any exceptions resulting from saving the profile
    }

    recorder.save();
    super.onWin(event);
  }

  /**
   * Pass the bullet of a virtual bullet to the gun tactics other than the calling one.
   */
  public static void notifyGunStrategies(VirtualBullet bullet) {

    // Index 1 of the stack trace is the method that called this one; its class name identifies
    // which gun tactic to leave out.
    StackTraceElement directCaller = new Exception().getStackTrace()[1];
    String callerClassname = directCaller.getClassName();

    for ( Tactic tactic : gunManager.getTactics() ) {
      // Prevent cyclic calls by only notifying other gun strategies
      if ( !callerClassname.equals(tactic.getClass().getName()) ) {
        tactic.onBulletFired(bullet.getBullet());
      }
    }

  }

  /**
   * Lookup the target with the given name. If none can be found, one will be created. This method returns a reference
   * to all targets including targets that have died during the game.
   * 
   * @param name
   */
  private EnemyTarget getTarget(String name) {
    // Never returns null: an unknown name creates and stores a new target, so dead robots stay in
    // the table too.
    EnemyTarget target = (EnemyTarget) targetsByName.get(name);

    if ( target == null ) {
      target = new EnemyTarget(name);
      targetsByName.put(name, target);
    }

    return target;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onPaint(Graphics2D spA) {
    // Drawing happens only at log level 4 or above.
    if ( this.helper.getLevel() < 4 )
      return;
    Arc2D.Double target;
    for ( Iterator iter = this.getLiveTargets().values().iterator(); iter.hasNext(); ) {
      EnemyTarget det = (EnemyTarget) iter.next();
      // Non-primary targets are drawn only when Constants.enabled is set.
      if ( !det.equals(primaryTarget) && !Constants.enabled )
        continue;
      if ( det.equals(primaryTarget) ) {
        spA.setColor(java.awt.Color.RED);
      } else {
        spA.setColor(java.awt.Color.YELLOW);
      }
      // Draws eleven predicted positions, from one tick after the last scan to eleven ticks after,
      // as circles of radius 7.
      int first = (int) det.getTimestamp() + 1;
      for ( int i = first; i <= first + 10; i++ ) {
        Point2D.Double pos = det.getPredictedAt(i);
        target = new java.awt.geom.Arc2D.Double();
        target.setArcByCenter(pos.getX(), pos.getY(), 7.0, 0.0, 360.0, 0);
        spA.draw(target);
      }
    }

    if ( targetMovement != null ) {
      drawVector(spA, targetMovement, java.awt.Color.MAGENTA, 5);
      Point2D.Double pos2 = targetMovement.project(this.positionLog.getPosition());
      target = new java.awt.geom.Arc2D.Double();
      target.setArcByCenter(pos2.getX(), pos2.getY(), 7.0, 0.0, 360.0, 0);
      spA.setColor(java.awt.Color.YELLOW);
      spA.draw(target);
      spA.fill(target);
      target = new java.awt.geom.Arc2D.Double();
      target.setArcByCenter(pos2.getX(), pos2.getY(), 21.0, 0.0, 360.0, 0);
      spA.setColor(java.awt.Color.MAGENTA);
      spA.draw(target);
    }
    if ( pursuitVector != null ) {
      drawVector(spA, pursuitVector, java.awt.Color.ORANGE, 10);
    }
    if ( evasionVector != null ) {
      drawVector(spA, evasionVector, java.awt.Color.RED, 10);
    }
    if ( this.getNavigationVector() != null ) {
      drawVector(spA, this.getNavigationVector(), java.awt.Color.GREEN, 5);
    }

    for ( Iterator iter = strategies.iterator(); iter.hasNext(); ) {
      TacticManager strategy = (TacticManager) iter.next();
      strategy.paint(spA);
    }

  }

  /**
   * Draw the vector as a triangle from this robot's position.
   */
  private void drawVector(Graphics2D g, Vector dir, Color color, int width) {

    g.setColor(color);
    double cX = getX();
    double cY = getY();
    // Direction is taken as degrees in math orientation (cosine for x, sine for y), and the tip
    // lies at distance along it from the robot.
    double tX = cX + Math.cos(Math.toRadians(dir.getDirection())) * dir.getDistance();
    double tY = cY + Math.sin(Math.toRadians(dir.getDirection())) * dir.getDistance();
    Point2D.Double tPt = new Point2D.Double(tX, tY);

    // Half the width is computed in integer division before rounding, so width 5 gives offset 2
    // and width 10 gives 5.
    Vector lVect = new Vector(dir.getDirection() + 90, (int) Math.rint(width / 2));
    Point2D.Double lPt = lVect.project(tPt);
    Vector rVect = new Vector(dir.getDirection() - 90, (int) Math.rint(width / 2));
    Point2D.Double rPt = rVect.project(tPt);

    g.drawLine((int) cX, (int) cY, (int) lPt.x, (int) lPt.y);
    g.drawLine((int) cX, (int) cY, (int) rPt.x, (int) rPt.y);
    g.drawLine((int) lPt.x, (int) lPt.y, (int) rPt.x, (int) rPt.y);

  }

  /**
   * @return the point
   */
  public final Point2D.Double getPosition() {
    return new Point2D.Double(this.getX(), this.getY());
  }

  /**
   * Return the heading of this robot in math radians
   * 
   * @return the direction
   */
  public final double getMovementHeading() {
    // Converts the compass heading, measured clockwise from north, into a math angle.
    return TacticManager.toMathRadians(this.getHeadingRadians());
  }

  /**
   * @return the heading as a compass angle
   */
  public final double getHeadingDeg() {
    return TacticManager.toCompassAngle(this.getHeading());
  }

  /**
   * Return the predicted position for the given time
   * 
   * @param ticks
   */
  public final Point2D.Double getPredictedAt(long ticks) {
    return this.positionLog.predictPosition(ticks);
  }

  /**
   * @return the aim point
   */
  public final Point2D.Double getAimPoint() {
    return this.positionLog.getPredictedPosition();
  }

  /**
   * Update the aim point.
   * 
   * @param aimPoint the aim point to set.
   */
  public final void setAimPoint(Point2D.Double aimPoint) {
    this.positionLog.setPredictedPosition(aimPoint);
  }

  /**
   * @return the positionAtTime
   */
  public final Point2D.Double getPositionAtTime(long ticks) {
    return this.positionLog.predictPosition(ticks);
  }

  /**
   * @return the average absolute velocity over the given number of ticks
   */
  public final double getAverageVelocity(long ticks) {
    // Averages over the window from the given number of ticks ago up to now.
    return this.positionLog.averageAbsVelocity(this.getTime() - ticks, this.getTime());
  }

  /**
   * @return ticks since this robot stopped
   */
  public final long getTicksSinceStopped() {
    return this.positionLog.ticksSinceStopped();
  }

  /**
   * Obtain a reference to all targets that have been scanned so far
   * 
   * @return List of targets
   */
  public final Hashtable getTargets() {
    return this.targetsByName;
  }

  /**
   * Obtain the targets that are still active, by name
   */
  public final Hashtable getLiveTargets() {
    // Returns a new table each call, so callers can change it without touching the tracked
    // targets.
    Hashtable results = new Hashtable();
    for ( Iterator iter = targetsByName.values().iterator(); iter.hasNext(); ) {
      EnemyTarget target = (EnemyTarget) iter.next();
      if ( target.isActive() ) {
        results.put(target.getName(), target);
      }
    }

    return results;
  }

  public final void addListener(Observer observer) {
    this.listeners.add(observer);
  }

  public final StateSnapshot getPositionLog() {
    return this.positionLog;
  }

  public final Vector getPursuitVector() {
    return this.pursuitVector;
  }

  public final void setPursuitVector(Vector pursuitVector) {
    this.pursuitVector = pursuitVector;
  }

  public final void setEvasionVector(Vector evasionVector) {
    this.evasionVector = evasionVector;
  }

  public final Vector getNavigationVector() {
    // When the navigation tactic leaves the vector unset, a fallback is built from the remaining
    // turn and distance, and a warning is logged every 50 ticks.
    if ( this.navigationVector == null ) {
      if ( tick % 50 == 0 ) {
        this.helper.warn("active navigation strategy did not set movement vector");
      }
      return new Vector(this.getTurnRemaining(), this.getDistanceRemaining());
    }
    return this.navigationVector;
  }

  public final void setNavigationVector(Vector navigationVector) {
    this.navigationVector = navigationVector;
  }

  public final Vector getExpectedMovement() {
    if ( this.expectedMovement == null ) {
      if ( tick % 50 == 0 ) {
        this.helper.warn("active navigation strategy did not set expectedMovement vector");
      }
      return new Vector(this.getTurnRemaining(), this.getDistanceRemaining());
    }
    return this.expectedMovement;
  }

  public final void setExpectedMovement(Vector expectedMovement) {
    this.expectedMovement = expectedMovement;
    // The expected movement is also handed to the position log.
    this.positionLog.setProfile(expectedMovement);
  }

  public final void setTargetMovement(Vector targetMovement) {
    this.targetMovement = targetMovement;
  }

  public final Double getGunTurn() {
    return this.gunTurn;
  }

  public final void setGunTurn(Double gunTurn) {
    this.gunTurn = gunTurn;
  }

  public static TacticManager getNavManager() {
    return navManager;
  }

  public static TacticManager getGunManager() {
    return gunManager;
  }

  public static TacticManager getRadarManager() {
    return radarManager;
  }

}
