/* Stand-in for the phone's JSR-75 PIM API, which no registry serves: only the members this project calls. */
package javax.microedition.pim;

/** There is no contact store behind this stand-in, so every list fails to open. */
public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null)
			instance = new PIM();
		return instance;
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		throw new PIMException("no contact list");
	}
}
