/*
 * Records that a tracked enemy's energy dropped by a given amount at a given tick, with an
 * optional bullet attached afterwards through setBullet. Equality and hashing cover time, target
 * and energyDrop only, so setting the bullet changes neither and keeps the event's place in
 * hash-based collections stable.
 */
package app.targeting;

import robot.targeting.EnemyTarget;
import robocode.Bullet;

public final class TargetFiredEvent {

  private long time;

  private EnemyTarget target;

  private double energyDrop;

  /**
   * Stays null until setBullet is called; it is the only field with a setter.
   */
  private Bullet bullet;

  @SuppressWarnings("unused")
  private TargetFiredEvent() {
  }

  public TargetFiredEvent(long time, EnemyTarget target, double energyDrop) {
    super();
    this.time = time;
    this.target = target;
    this.energyDrop = energyDrop;
  }

  @Override
  public final String toString() {
    return String.format("TargetFiredEvent [time=%s, target=%s, energyDrop=%s, bullet=%s, missed=%s]", time, target, energyDrop, bullet, false);
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    // Hashes the exact bit pattern, folding the high and low 32 bits together; equals compares the
    // same bits, so 0.0 and -0.0 hash and compare as different.
    temp = Double.doubleToLongBits(energyDrop);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((target == null) ? 0 : target.hashCode());
    result = prime * result + (int) (time ^ (time >>> 32));
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if ( this == obj ) {
      return true;
    }
    if ( obj == null ) {
      return false;
    }
    if ( getClass() != obj.getClass() ) {
      return false;
    }
    TargetFiredEvent other = (TargetFiredEvent) obj;
    // Comparing bits rather than using == makes a NaN drop equal to itself.
    if ( Double.doubleToLongBits(energyDrop) != Double.doubleToLongBits(other.energyDrop) ) {
      return false;
    }
    if ( target == null ) {
      if ( other.target != null ) {
        return false;
      }
    } else if ( !target.equals(other.target) ) {
      return false;
    }
    if ( time != other.time ) {
      return false;
    }
    return true;
  }

  /**
   * @return the time
   */
  public final long getTime() {
    return time;
  }

  /**
   * @return the target
   */
  public final EnemyTarget getTarget() {
    return target;
  }

  /**
   * @return the energyDrop
   */
  public final double getEnergyDrop() {
    return energyDrop;
  }

  /**
   * @param bullet the bullet to set
   */
  public final void setBullet(Bullet bullet) {
    this.bullet = bullet;
  }

}
