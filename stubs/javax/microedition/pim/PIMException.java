/* Stand-in for the phone's JSR-75 PIM API, which no registry serves: only the members this project calls. */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException() {
	}

	public PIMException(String message) {
		super(message);
	}
}
