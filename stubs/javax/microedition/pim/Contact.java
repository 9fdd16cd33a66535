/* Stand-in for the phone's JSR-75 PIM API, which no registry serves: only the members this project calls. */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	/* fields */
	int EMAIL = 103;
	int NAME = 106;
	int ORG = 109;
	int TEL = 115;

	/* elements of the NAME string array */
	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
	int NAME_OTHER = 2;
	int NAME_PREFIX = 3;
	int NAME_SUFFIX = 4;

	/* attribute bits */
	int ATTR_FAX = 4;
	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_OTHER = 32;
	int ATTR_WORK = 512;
}
