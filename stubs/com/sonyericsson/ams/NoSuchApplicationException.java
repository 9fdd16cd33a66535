/* Stand-in for the phone's Sony Ericsson AMS API (com.sonyericsson.ams), which no registry serves: only the members this project calls. */
package com.sonyericsson.ams;

/** Unchecked: the callers use getSuiteName()/getVendor() where it is not caught. */
public class NoSuchApplicationException extends RuntimeException {
	public NoSuchApplicationException(String message) {
		super(message);
	}
}
