/*
 * Pairs a Value with a parsed style node. Both fields are public and stay null until assigned.
 */
package unnamed;

public final class StyledValue {
  public ParseNode style;
  public Value value;

  public StyledValue() {}

  public StyledValue(Value v) {
    this();
    value = v;
  }

}
