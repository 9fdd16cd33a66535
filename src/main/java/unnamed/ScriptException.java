package unnamed;

/**
 * The KeyValue's name becomes the message, so arg must not be null.
 */
public final class ScriptException extends RuntimeException {
  public KeyValue info;

  public ScriptException(KeyValue arg) {
    super(arg.name);
    this.info = arg;
  }
}
