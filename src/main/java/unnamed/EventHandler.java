/*
 * Callback taking a target component, a byte event type and an argument.
 */
package unnamed;

public abstract interface EventHandler {
  public abstract void handleEvent(UiComponent target, byte type, Object arg);
}
