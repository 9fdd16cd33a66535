package unnamed;

import javax.microedition.lcdui.Command;

/**
 * An LCDUI Command that remembers its owner node and its onClick source with the parsed form.
 */
public final class MenuCommand extends Command {
  public ParseNode style;
  public Node owner;
  public String onClick;

  public MenuCommand(String label, int commandType, int commandPriority,
                     ParseNode style, String onClick, Node owner) {
    super(label, commandType, commandPriority);
    this.style = style;
    this.owner = owner;
    this.onClick = onClick;
  }

  /**
   * Keeps the source text and the parsed form in step.
   */
  public final void setOnClick(String source) {
    this.onClick = source;
    this.style = ScriptEngine.parse(source);
  }
}
