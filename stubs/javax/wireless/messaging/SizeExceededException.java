/* Stand-in for the phone's WMA 2.0 (JSR-205) multipart API, which no registry serves (microemu-jsr-120 has only WMA 1.x): only the members this project calls. */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
	public SizeExceededException(String reason) {
		super(reason);
	}
}
