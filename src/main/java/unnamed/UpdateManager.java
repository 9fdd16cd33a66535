package unnamed;

/**
 * Keeps the content store up to date from the content server: the periodic update, script syncs,
 * package downloads, queued items, and the copy of staged files into place. Commands run on its
 * worker thread in queue order.
 * Written under issue #7; until then its operations throw.
 */
public final class UpdateManager {
	public AppController owner;
	/** Set to stop a running sync. */
	public boolean stopped;

	public UpdateManager(AppController owner) {
		this.owner = owner;
	}

	private static UnsupportedOperationException missing() {
		return new UnsupportedOperationException("content sync: issue #7");
	}

	public static boolean isUpdating() {
		throw missing();
	}

	/**
	 * Queues a command for the worker.
	 */
	public void enqueue(MediaCommand cmd) {
		throw missing();
	}

	/**
	 * Adds one request line to the batch that flush sends.
	 */
	public void enqueue(String request, int priority) {
		throw missing();
	}

	public void flush() {
		throw missing();
	}

	public void doUpdate(MediaCommand cmd) {
		throw missing();
	}

	public void sync(MediaCommand cmd) {
		throw missing();
	}

	public void download(String url, MediaCommand next) {
		throw missing();
	}

	/**
	 * Copies the staged files listed in "sync_files" into the content store.
	 */
	public void doUpdateCopy(MediaCommand cmd) {
		throw missing();
	}
}
