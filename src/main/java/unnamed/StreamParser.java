/*
 * Turns an InputStream into a parsed Group.
 */
package unnamed;

import java.io.InputStream;

public abstract interface StreamParser {
	public abstract Group parse(InputStream in);
}
