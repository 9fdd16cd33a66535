/* Stand-in for the phone's Sony Ericsson AMS API (com.sonyericsson.ams), which no registry serves: only the members this project calls. */
package com.sonyericsson.ams;

/** One MIDlet of a suite; the callers read only the class name. */
public class EntryPoint {
	public String className;

	public EntryPoint(String className) {
		this.className = className;
	}
}
