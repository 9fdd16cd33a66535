/* Stand-in for the phone's JSR-75 PIM API, which no registry serves: only the members this project calls. */
package javax.microedition.pim;

/**
 * The contact list is read from the plain text file named by the system property "pim.contacts"
 * (see ContactFile for its form). Without the property or the file, the list fails to open.
 */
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
		if (pimListType != CONTACT_LIST)
			throw new PIMException("only the contact list is kept");
		String path = System.getProperty("pim.contacts");
		if (path == null)
			throw new PIMException("no contact list: the system property pim.contacts is not set");
		return ContactFile.read(path);
	}
}
