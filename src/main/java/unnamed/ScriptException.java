package unnamed;

/**
 * The ErrorInfo's name becomes the message, so arg must not be null.
 */
public final class ScriptException extends RuntimeException {
  public ErrorInfo info;

  public ScriptException(ErrorInfo arg) {
    super(arg.name);
    this.info = arg;
  }
}
