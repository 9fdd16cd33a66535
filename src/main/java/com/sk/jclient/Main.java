/*
 * Adapts the MIDlet lifecycle to an AppController built in the constructor. Start and pause go to
 * the controller, and destroy cleans the controller up before notifying the platform. The getters
 * read start settings from the controller.
 */
package com.sk.jclient;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;

public class Main extends MIDlet {
	public static boolean running = true;
	private AppController controller = null;

	public Main() {
		controller = AppController.create(this, this);
	}

	public void startApp() {
		if (controller != null) {
			controller.startApp();
		} else {
			// With no controller there is nothing to run, so the MIDlet ends itself at once.
			destroyApp(true);
		}
	}

	public void destroyApp(boolean b) {
		if (controller != null)
			controller.cleanup();
		notifyDestroyed();
	}

	public final void shutdown() {
		destroyApp(true);
	}

	public void pauseApp() {
		if (controller != null) {
			AppController.setMultimediaMuted(false);
		}
		notifyPaused();
	}

	public final String getIdleStartXml() {
		String val = controller.getSetting("IdleStartXml");
		// An empty setting is reported as null, so "" comes back as null and any other text is
		// returned unchanged.
		if (val.length() == 0) {
			val = null;
		}
		return val;
	}

	public final String getStartJs() {
		return controller.getSetting("StartJS");
	}

	public final String getStartXml() {
		return controller.getSetting("StartXml");
	}

	/**
	 * True while the MIDlet's current screen is shown.
	 */
	public final boolean isForeground() {
		return controller.isDisplayShown();
	}

	public final boolean isKiosk() {
		return false;
	}
}
