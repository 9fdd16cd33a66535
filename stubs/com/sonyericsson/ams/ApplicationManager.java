/* Stand-in for the phone's Sony Ericsson AMS API (com.sonyericsson.ams), which no registry serves: only the members this project calls. */
package com.sonyericsson.ams;

import java.io.IOException;

/** There is no application manager behind this stand-in: no suites are listed, found, installed or deleted. */
public class ApplicationManager {
	private static ApplicationManager instance;

	private ApplicationManager() {
	}

	public static synchronized ApplicationManager getApplicationManager() {
		if (instance == null)
			instance = new ApplicationManager();
		return instance;
	}

	public Application[] getApplications() {
		return new Application[0];
	}

	public Application getApplication(String name, String vendor) {
		throw new NoSuchApplicationException("no application " + name + " by " + vendor);
	}

	public void installApplication(String jadUrl, String jarUrl, boolean replace)
			throws IOException, InvalidDescriptorException, InvalidResourceException {
		throw new IOException("no application manager to install " + jadUrl);
	}

	public void deleteApplication(String name, String vendor) {
		throw new NoSuchApplicationException("no application " + name + " by " + vendor);
	}
}
