package unnamed;

/**
 * The ErrorInfo's message becomes the exception's message, so arg must not be null.
 */
public final class ScriptException extends RuntimeException {
  public ErrorInfo info;

  public ScriptException(ErrorInfo arg) {
    super(arg.message);
    this.info = arg;
  }
}
