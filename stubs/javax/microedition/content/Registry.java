/* Stand-in for the phone's JSR-211 content handler API, which no registry serves: only the members this project calls. */
package javax.microedition.content;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

/**
 * The content handlers are those the JAD attributes "MicroEdition-Handler-n: classname, types,
 * suffixes" (and "MicroEdition-Handler-n-ID", by default the class name) register: the running
 * MIDlet's and those of the applications installed through com.sonyericsson.ams. invoke routes an
 * invocation by its ID if set, else by its type, else by its URL: a URL matches a suffix it ends
 * with, or a scheme ("sk:") it starts with. The request waits at the handler's server until the
 * handler takes it; finish answers the invoking registry (its listener, getResponse).
 * An invocation nothing handles fails with ContentHandlerException and, when a response was
 * required, is also answered with status ERROR.
 */
public class Registry {
	private static final Hashtable registries = new Hashtable();
	private static final Hashtable servers = new Hashtable();

	private final Vector responses = new Vector();
	private ResponseListener listener;

	private Registry() {
	}

	public static synchronized Registry getRegistry(String classname) {
		Registry registry = (Registry) registries.get(classname);
		if (registry == null) {
			registry = new Registry();
			registries.put(classname, registry);
		}
		return registry;
	}

	public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
		Vector handlers = handlers();
		for (int i = 0; i < handlers.size(); i++) {
			if (((String[]) handlers.elementAt(i))[0].equals(classname))
				return server(classname);
		}
		throw new ContentHandlerException("no content handler registered for " + classname);
	}

	private static synchronized Server server(String classname) {
		Server server = (Server) servers.get(classname);
		if (server == null) {
			server = new Server();
			servers.put(classname, server);
		}
		return server;
	}

	/** Each handler as { classname, ID, " types ", suffixes }. */
	private static Vector handlers() {
		Vector handlers = new Vector();
		Application[] apps = ApplicationManager.getApplicationManager().getApplications();
		for (int a = -1; a < apps.length; a++) {
			for (int n = 1;; n++) {
				String key = "MicroEdition-Handler-" + n;
				String entry = a < 0 ? MIDletBridge.getAppProperty(key) : apps[a].getProperty(key);
				if (entry == null)
					break;
				String id = a < 0 ? MIDletBridge.getAppProperty(key + "-ID") : apps[a].getProperty(key + "-ID");
				String[] parts = (entry + ",,,").split(",");
				String classname = parts[0].trim();
				handlers.addElement(new String[] { classname, id != null ? id.trim() : classname, " " + parts[1].trim() + " ", parts[2].trim() });
			}
		}
		return handlers;
	}

	private static boolean handles(String[] handler, Invocation invocation) {
		if (invocation.id != null)
			return invocation.id.equals(handler[1]);
		if (invocation.type != null)
			return handler[2].indexOf(" " + invocation.type + " ") >= 0;
		String[] suffixes = handler[3].split(" +");
		for (int i = 0; i < suffixes.length; i++) {
			String suffix = suffixes[i];
			if (suffix.length() > 0 && (invocation.url.endsWith(suffix) || suffix.endsWith(":") && invocation.url.startsWith(suffix)))
				return true;
		}
		return false;
	}

	public void setListener(ResponseListener listener) {
		synchronized (responses) {
			this.listener = listener;
			if (!responses.isEmpty())
				notifyListener();
		}
	}

	public boolean invoke(Invocation invocation) throws IOException, ContentHandlerException {
		if (invocation.id == null && invocation.type == null && invocation.url == null)
			throw new IllegalArgumentException("an invocation needs an ID, a type or a URL");
		invocation.caller = this;
		Vector handlers = handlers();
		for (int i = 0; i < handlers.size(); i++) {
			String[] handler = (String[]) handlers.elementAt(i);
			if (handles(handler, invocation)) {
				server(handler[0]).request(invocation);
				return false;
			}
		}
		invocation.status = Invocation.ERROR;
		if (invocation.responseRequired)
			respond(invocation);
		throw new ContentHandlerException("no content handler for " + invocation.url + " (type " + invocation.type + ", ID " + invocation.id + ")");
	}

	public Invocation getResponse(boolean wait) {
		return take(responses, wait);
	}

	void respond(Invocation invocation) {
		synchronized (responses) {
			responses.addElement(invocation);
			responses.notifyAll();
			notifyListener();
		}
	}

	private void notifyListener() {
		final ResponseListener listener = this.listener;
		if (listener != null) {
			new Thread() {
				public void run() {
					listener.invocationResponseNotify(Registry.this);
				}
			}.start();
		}
	}

	/** The first invocation of queue, waiting for one if asked to. */
	static Invocation take(Vector queue, boolean wait) {
		synchronized (queue) {
			while (queue.isEmpty()) {
				if (!wait)
					return null;
				try {
					queue.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			Invocation invocation = (Invocation) queue.elementAt(0);
			queue.removeElementAt(0);
			return invocation;
		}
	}

	/** A handler's requests, taken by the handler through ContentHandlerServer. */
	static final class Server implements ContentHandlerServer {
		private final Vector requests = new Vector();
		private RequestListener listener;

		void request(Invocation invocation) {
			synchronized (requests) {
				requests.addElement(invocation);
				requests.notifyAll();
				notifyListener();
			}
		}

		public Invocation getRequest(boolean wait) {
			return take(requests, wait);
		}

		public boolean finish(Invocation invocation, int status) {
			invocation.status = status;
			if (invocation.responseRequired)
				invocation.caller.respond(invocation);
			return false;
		}

		public void setListener(RequestListener listener) {
			synchronized (requests) {
				this.listener = listener;
				if (!requests.isEmpty())
					notifyListener();
			}
		}

		private void notifyListener() {
			final RequestListener listener = this.listener;
			if (listener != null) {
				new Thread() {
					public void run() {
						listener.invocationRequestNotify(Server.this);
					}
				}.start();
			}
		}
	}
}
