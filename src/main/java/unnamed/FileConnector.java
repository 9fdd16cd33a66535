/*
 * Reads and writes a file URL through the application's storage, passing forceFile on each call.
 */
package unnamed;

public final class FileConnector extends ConnectorBase {
	private String key;
	private String path;

	public FileConnector(String url) {
		protocol = "file";
		this.url = url;
		// Writes and existence checks use this normalized key, while read uses the raw URL held in
		// path.
		key = Storage.normalizePath(url);
		path = url;
	}

	public final void setAttribute(String key, String val) {
		super.setAttribute(key, val);
	}

	public final byte[] read() {
		byte[] result = null;
		try {
			result = AppController.instance.storage.readFile(path, forceFile);
		} catch (Exception e) {
		}
		return result;
	}

	public final void write(byte[] buf, boolean append) {
		// Appending needs an existing entry; otherwise the data is written as a new whole.
		if (append && AppController.instance.storage.exists(key, forceFile)) {
			AppController.instance.storage.append(key, buf, forceFile);
		} else {
			AppController.instance.storage.write(key, buf, forceFile);
		}
	}

	public final void close(boolean closeStreams) {
	}

}
