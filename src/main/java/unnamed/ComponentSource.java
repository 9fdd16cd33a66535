/*
 * Group that also finds a child component by name and reports focus.
 */
package unnamed;

public abstract interface ComponentSource extends Group {

	public abstract UiComponent findComponent(String childName);

	public abstract UiComponent getDeepestFocused();

	public abstract String getFocusPath();
}
