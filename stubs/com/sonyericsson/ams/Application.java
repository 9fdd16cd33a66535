/* Stand-in for the phone's Sony Ericsson AMS API (com.sonyericsson.ams), which no registry serves: only the members this project calls. */
package com.sonyericsson.ams;

import java.io.InputStream;

/** An installed MIDlet suite, as ApplicationManager hands it out. */
public interface Application {
	String getSuiteName();

	String getVendor();

	String getProperty(String key);

	EntryPoint[] getEntryPoints();

	InputStream getResourceAsStream(String name);

	boolean isStarted();

	void start();

	void start(String className);

	void stop();
}
