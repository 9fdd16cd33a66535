/*
 * Shows an updating form with a 0 to 100 progress gauge and a Cancel command. Cancel exits the app
 * through the owning AppController, and updateProgress sets the gauge as a percentage of bytes
 * read.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class ProgressScreen implements CommandListener, Callback {
	private AppController owner;
	private Form form;
	private Gauge progressGauge;
	private Command cancelCommand;

	public ProgressScreen(AppController owner) {
		this.owner = owner;
		String updatingTitle = Strings.get("updating_title");
		String afterErrorText = Strings.get("updating_after_error");

		this.form = new Form(updatingTitle);
		this.progressGauge = new Gauge("Progress:", false, 100, 0);

		this.form.append(afterErrorText);
		this.form.append(this.progressGauge);

		this.cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		this.form.addCommand(this.cancelCommand);
		this.form.setCommandListener(this);
	}

	public final void show() {
		Display.getDisplay(this.owner.midlet).setCurrent(this.form);
	}

	public final void commandAction(Command c, Displayable s) {
		// Reacts only to its own Cancel command on its own form.
		if ((c == this.cancelCommand) && (s == this.form))
			this.owner.exitApp(true);
	}

	public final boolean updateProgress(int requestNumber, int totalRequests, int totalReads, int totalBytes) {
		// Skips a zero total, which would divide by zero, and requests numbered 5 or more; 30 of
		// 120 bytes sets 25.
		if ((totalBytes > 0) && (requestNumber < 5)) {
			this.progressGauge.setValue(100 * totalReads / totalBytes);
			return true;
		}
		return false;
	}
}
