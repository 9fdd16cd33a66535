package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Keeps the content store up to date from the content server: the periodic update, script syncs,
 * package downloads, queued items, and the copy of staged files into place. Commands run on its
 * worker thread in queue order; prev runs after a command that succeeded, next after one that
 * failed.
 * <p>
 * A sync POSTs to owner.getServerUrl() a body of blocks laid out as ServerResponse reads them
 * (8 hex id, ' ', 8 digit length, ' ', kind, ' ', name, '\n', then length bytes), closed by
 * "00000000\n": kind 'S' named by the query of segment, imei, version and surfsync, one 'Q' a queued
 * item named by its request line, 'L' the event log (EventLogger) and 'C' the counts (EventCounter).
 * The user agent goes in the User-Agent header. The reply, and the reply to the GET of a package
 * URL, holds one block a file: the name is its content path, the length its size. Items and logs
 * are dropped once a reply has been read whole; on failure the items wait for the next sync.
 * With SyncWithTemp or CopyFilesLater the files are staged under TEMP and "sync_files" gets a line
 * "staged path TAB content path" for each; they are copied after the sync unless CopyFilesLater.
 * <p>
 * Progress reaches the command's Callback and the script's alertCallback (else DefaultSyncCallback)
 * as (state, files, bytes read, bytes expected); state is an index into STATES: 0..4 while it goes
 * on, 5 and above an error. AppController.flags bit 0 is set while a sync runs, bit 1 when the
 * periodic update found SyncAsk set and left it to the user.
 */
public final class UpdateManager {
	public AppController owner;
	/** Set to stop a running sync. */
	public boolean stopped;

	/** The Strings keys of the progress states. */
	private static final String[] STATES = { "connecting", "requesting", "reading", "please_wait", "complete",
			"host_not_found", "connection_error", "network_error", "connection_permision_error", "file_system_error",
			"unexpected_file_copy_command" };
	private static final int COMPLETE = 4, NETWORK_ERROR = 7, FILE_SYSTEM_ERROR = 9;
	/** Where files wait when SyncWithTemp or CopyFilesLater is set. */
	private static final String TEMP = "sync_tmp/";

	private final PriorityQueue commands = new PriorityQueue(1);
	private final PriorityQueue items = new PriorityQueue(10);
	private Thread worker;
	/** Set while the worker hands a command to its handler, which then runs it at once. */
	private boolean inline;
	private boolean failed;

	public UpdateManager(AppController owner) {
		this.owner = owner;
	}

	public static boolean isUpdating() {
		return (AppController.flags & 0x01) != 0;
	}

	/**
	 * Queues a command for the worker.
	 */
	public void enqueue(ModuleCommand cmd) {
		synchronized (commands) {
			if (!commands.contains(cmd)) {
				commands.enqueue(cmd, 0);
			}
			if (worker == null) {
				worker = new Thread() {
					public void run() {
						work();
					}
				};
				worker.start();
			}
		}
	}

	private void work() {
		ModuleCommand cmd;
		while (true) {
			synchronized (commands) {
				if ((cmd = (ModuleCommand) commands.dequeue()) == null) {
					worker = null;
					return;
				}
			}
			run(cmd);
		}
	}

	private void run(ModuleCommand cmd) {
		failed = false;
		inline = true;
		try {
			if ("navigator".equals(cmd.name) || "contentserver".equals(cmd.name)) {
				owner.handleRequest(cmd);
			} else {
				owner.findModule(cmd.name).dispatch(cmd, owner);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			failed = true;
		}
		inline = false;
		ModuleCommand then = failed ? cmd.next : cmd.prev;
		if (then != null) {
			run(then);
		}
	}

	/**
	 * True once, on the worker, for the command it is handing over.
	 */
	private boolean takeInline() {
		if (Thread.currentThread() == worker && inline) {
			inline = false;
			return true;
		}
		return false;
	}

	/**
	 * Adds one request line to the batch that flush sends.
	 */
	public void enqueue(String request, int priority) {
		items.enqueue(new Object[] { request, new Integer(priority) }, priority);
	}

	public void flush() {
		enqueue(new ModuleCommand("sync", "dosync", new Value[0]));
	}

	public void doUpdate(ModuleCommand cmd) {
		if (!takeInline()) {
			enqueue(cmd);
		} else if (owner.syncAskUrl != null) {
			setFlags(AppController.flags | 0x02);
		} else {
			exchange(cmd, owner.getServerUrl(), true);
		}
	}

	public void sync(ModuleCommand cmd) {
		if (takeInline()) {
			exchange(cmd, owner.getServerUrl(), true);
		} else {
			enqueue(cmd);
		}
	}

	public void download(String url, ModuleCommand next) {
		if (takeInline()) {
			exchange(null, url, false);
		} else {
			ModuleCommand cmd = new ModuleCommand("sync", "grabpackage", new Value[] { new Value(url) });
			cmd.next = next;
			enqueue(cmd);
		}
	}

	/**
	 * One sync (post) or package download: sends the request, stores the files of the reply, and
	 * reports how it went.
	 */
	private void exchange(ModuleCommand cmd, String url, boolean post) {
		stopped = false;
		failed = true;
		setFlags(AppController.flags | 0x01);
		int state = NETWORK_ERROR;
		int files = 0;
		int read = 0;
		int length = 0;
		boolean staging = owner.syncWithTemp || owner.copyFilesLater;
		StringBuffer staged = new StringBuffer();
		Vector sent = new Vector();
		HttpConnection connection = null;
		DataInputStream in = null;
		try {
			report(cmd, 0, 0, 0, 0);
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestProperty("User-Agent", owner.userAgent);
			if (post) {
				byte[] body = request(sent);
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = connection.openOutputStream();
				out.write(body);
				out.close();
				report(cmd, 1, 0, body.length, body.length);
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP Status Code: " + connection.getResponseCode());
			}
			length = (int) connection.getLength();
			in = connection.openDataInputStream();
			ServerResponse block;
			while (!stopped && (block = ServerResponse.parse(in)) != null) {
				byte[] data = new byte[block.responseCode];
				in.readFully(data);
				read += block.bytesRead + data.length;
				String name = Storage.normalizePath(block.responseName);
				state = FILE_SYSTEM_ERROR;
				if (staging) {
					owner.storage.write(TEMP + name, data);
					staged.append(TEMP + name).append('\t').append(name).append('\n');
				} else {
					owner.storage.write(name, data);
				}
				state = NETWORK_ERROR;
				report(cmd, 2, ++files, read, length);
			}
			if (!stopped) {
				read += 9; // the closing "00000000\n" line
				if (post) {
					sent.removeAllElements();
					EventLogger.clearLog();
					EventCounter.clearLog();
					setFlags(AppController.flags & ~0x02);
				}
				synchronized (this) {
					if (staged.length() > 0) {
						owner.storage.append("sync_files", staged.toString().getBytes());
					}
				}
				failed = false;
			}
		} catch (ConnectionNotFoundException e) {
			state = 5;
		} catch (InterruptedIOException e) {
			state = 6;
		} catch (SecurityException e) {
			state = 8;
		} catch (Exception e) {
			System.out.println("sync: " + e);
		} finally {
			for (int i = 0; i < sent.size(); i++) {
				Object[] item = (Object[]) sent.elementAt(i);
				items.enqueue(item, ((Integer) item[1]).intValue());
			}
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				connection.close();
			} catch (Exception e) {
			}
			setFlags(AppController.flags & ~0x01);
		}
		if (failed) {
			if (!stopped) {
				report(cmd, state, files, read, length);
			}
		} else if (staged.length() > 0 && !owner.copyFilesLater) {
			failed = copy(cmd) != COMPLETE;
		} else {
			report(cmd, COMPLETE, files, read, length);
		}
		owner.setBusy(false, null);
	}

	/**
	 * The body of a sync; the queued items taken go into sent.
	 */
	private byte[] request(Vector sent) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		block(body, 0, 'S', "segment=" + owner.getSegment() + "&imei=" + owner.imei + "&version="
				+ owner.getSetting("MIDlet-Version") + "&surfsync=" + owner.surfsyncVersion, null);
		Object[] item;
		while ((item = (Object[]) items.dequeue()) != null) {
			sent.addElement(item);
			block(body, sent.size(), 'Q', (String) item[0], null);
		}
		byte[] log = EventLogger.getLogBytes();
		if (log != null) {
			block(body, sent.size() + 1, 'L', "events_log", log);
		}
		log = owner.statsBuffer == null ? null : owner.statsBuffer.getLog();
		if (log != null) {
			block(body, sent.size() + 2, 'C', "event_log", log);
		}
		body.write("00000000\n".getBytes());
		return body.toByteArray();
	}

	private static void block(ByteArrayOutputStream out, int id, char kind, String name, byte[] data) throws IOException {
		String hex = Integer.toHexString(id);
		String size = Integer.toString(data == null ? 0 : data.length);
		out.write(("00000000".substring(hex.length()) + hex + " " + "00000000".substring(size.length()) + size + " "
				+ kind + " " + name + "\n").getBytes("UTF-8"));
		if (data != null) {
			out.write(data);
		}
	}

	/**
	 * Copies the staged files listed in "sync_files" into the content store.
	 */
	public void doUpdateCopy(ModuleCommand cmd) {
		copy(cmd);
	}

	private int copy(ModuleCommand cmd) {
		if (!owner.storage.exists("sync_files")) {
			return COMPLETE;
		}
		report(cmd, 3, 0, 0, 0);
		int state = COMPLETE;
		int files = 0;
		synchronized (this) {
			String list = new String(owner.storage.readFile("sync_files"));
			for (int start = 0, end; start < list.length(); start = end + 1) {
				if ((end = list.indexOf('\n', start)) < 0) {
					end = list.length();
				}
				String line = list.substring(start, end);
				int tab = line.indexOf('\t');
				if (tab <= 0) {
					state = 10;
				} else if (owner.storage.moveFile(line.substring(0, tab), line.substring(tab + 1))) {
					files++;
				} else {
					state = FILE_SYSTEM_ERROR;
				}
			}
			owner.storage.deleteFile("sync_files");
		}
		report(cmd, state, files, 0, 0);
		owner.setBusy(false, null);
		return state;
	}

	/**
	 * Tells the command's callback and the script how far it got, and shows it in the busy box.
	 */
	private void report(ModuleCommand cmd, int state, int files, int read, int total) {
		if (state < COMPLETE) {
			owner.setBusy(true, Strings.get(STATES[state]));
		} else if (state > COMPLETE) {
			System.out.println("sync: " + Strings.get(STATES[state]));
		}
		if (cmd != null && cmd.callback != null) {
			cmd.callback.updateProgress(state, files, read, total);
		}
		if (!owner.updateProgress(state, files, read, total) && owner.defaultSyncCallback.length() > 0) {
			owner.fireNamedCallback(state, files, read, total, owner.defaultSyncCallback);
		}
	}

	private void setFlags(int value) {
		AppController.flags = (byte) value;
		owner.saveBytes("flags", new byte[] { AppController.flags });
	}
}
