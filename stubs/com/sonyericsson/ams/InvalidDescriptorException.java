/* Stand-in for the phone's Sony Ericsson AMS API (com.sonyericsson.ams), which no registry serves: only the members this project calls. */
package com.sonyericsson.ams;

public class InvalidDescriptorException extends Exception {
	public InvalidDescriptorException(String message) {
		super(message);
	}
}
