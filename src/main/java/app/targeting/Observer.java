/*
 * Callback contract for receiving a TargetFiredEvent through handle.
 */
package app.targeting;

public interface Observer {
    public void handle(TargetFiredEvent event);
}
