/* Stand-in for the phone's JSR-75 PIM API, which no registry serves: only the members this project calls. */
package javax.microedition.pim;

public interface ContactList extends PIMList {
	Contact createContact();
}
