/* Stand-in for the phone's JSR-211 content handler API, which no registry serves: only the members this project calls. */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
	public ContentHandlerException(String reason) {
		super(reason);
	}
}
