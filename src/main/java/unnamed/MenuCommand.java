/*
 * Softkey command carrying an item's click script in two forms, the source text and its
 * ScriptEngine parse, plus the owning node. setOnClick replaces both together so they stay
 * consistent.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command {
  public ParseNode parsedOnClick;
  public Node owner;
  public String onClick;

  public MenuCommand(String label, int commandType, int commandPriority,
                     ParseNode parsedOnClick, String onClick, Node owner) {
    super(label, commandType, commandPriority);
    this.parsedOnClick = parsedOnClick;
    this.owner = owner;
    this.onClick = onClick;
  }

  public final void setOnClick(String source) {
    this.onClick = source;
    this.parsedOnClick = ScriptEngine.parse(source);
  }
}
