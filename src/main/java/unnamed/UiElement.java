package unnamed;

/**
 * A Node that is drawn on the screen: the type of every component of a page.
 */
public interface UiElement extends Node {
}
