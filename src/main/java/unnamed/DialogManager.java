package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The blocking yes/no dialog: show returns once the user has answered, with the screen shown
 * before it back in place, and isConfirmed tells whether the first button was chosen. It must not
 * be called on the thread that delivers commands.
 */
public final class DialogManager implements CommandListener {
	private static DialogManager instance;
	private boolean confirmed;
	private boolean answered;
	private Command yes;

	public static synchronized DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	public synchronized void show(String text, String title, AppController owner, String yesLabel, String noLabel) {
		Display display = Display.getDisplay(owner.midlet);
		Displayable previous = display.getCurrent();
		Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		yes = new Command(yesLabel, Command.OK, 1);
		alert.addCommand(yes);
		alert.addCommand(new Command(noLabel, Command.CANCEL, 1));
		alert.setCommandListener(this);
		answered = false;
		display.setCurrent(alert);
		while (!answered) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		if (previous != null) {
			display.setCurrent(previous);
		}
	}

	public synchronized void commandAction(Command c, Displayable d) {
		confirmed = c == yes;
		answered = true;
		notifyAll();
	}

	public boolean isConfirmed() {
		return confirmed;
	}
}
