package unnamed;

/**
 * The blocking yes/no dialog: show returns once the user has answered, and isConfirmed tells
 * whether the first button was chosen.
 * Written under issue #5; until then show throws.
 */
public final class DialogManager {
	private static DialogManager instance;
	private boolean confirmed;

	public static synchronized DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	public void show(String text, String title, AppController owner, String yesLabel, String noLabel) {
		throw new UnsupportedOperationException("dialog: issue #5");
	}

	public boolean isConfirmed() {
		return confirmed;
	}
}
