/*
 * Receiver for a message made of a type byte, a method name and one argument.
 */
package unnamed;

public interface MessageListener {
  void dispatch(byte type, String method, Object arg);
}
