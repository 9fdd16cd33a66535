package unnamed;

/**
 * Holds a name, value and integer flags. The constructor order is name, value, flags.
 */
public final class ErrorInfo {
	public String value;
	public String name;
	public int flags;

	public ErrorInfo(String name, String value, int flags) {
		this.value = value;
		this.name = name;
		this.flags = flags;
	}
}
