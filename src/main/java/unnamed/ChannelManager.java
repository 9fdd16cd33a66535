/*
 * Serves the channelmanager script module. "getroot" loads and caches a channel tree read from
 * channel.desc files under the storage directory CH/. "commit" and "rollback" act on a static
 * queue that register fills with channel id and activity pairs. Commit turns each queued pair into
 * a query string, hands it to the controller's updater, then flushes the updater. The root and the
 * queue are static, so every instance shares them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ChannelManager implements CommandHandler {
	/**
	 * Cached tree from the first successful getroot. It stays null after a failed load, so the
	 * next getroot tries again.
	 */
	public static Node rootChannel = null;
	
	private static Vector pendingRequests = new Vector();
	
	/**
	 * Unknown methods leave cmd.result null and listfailures sets it to undefined. Rollback
	 * returns early and leaves cmd.result as it was.
	 */
	public final void dispatch(ModuleCommand cmd, AppController controller) {
		Value result = null;
		
		if (cmd.method.equals("getroot")) {
			ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
			loadRoot(controller);
			if (rootChannel == null) {
				result = Value.UNDEFINED;
			} else {
				result = new Value(rootChannel);
			}
		} else if (cmd.method.equals("commit")) {
			String alertCallback = null;
			ScriptEngine.checkArgs(cmd.args, 0, 1, cmd);
			if (cmd.args.length > 0) {
				alertCallback = cmd.args[0].toString();
			}
			// Returns false when nothing was registered. Commit does not empty the queue; only
			// rollback does.
			result = (commitChannels(controller, alertCallback)) ? Value.TRUE : Value.FALSE;
		} else if (cmd.method.equals("rollback")) {
			ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
			pendingRequests.removeAllElements();
			return;
		} else if (cmd.method.equals("listfailures")) {
			ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
			result = Value.UNDEFINED;
		}
		
		cmd.result = result;
	}
	
	private boolean commitChannels(AppController controller, String alertCallback) {
		if (pendingRequests.size() == 0) {
			return false;
		}
		
		for (int i = 0; i < pendingRequests.size(); i++) {
			ChannelRequest req = (ChannelRequest)pendingRequests.elementAt(i);
			
			if (req != null) {
				// Null entries are skipped, and each query is enqueued with the second argument 1.
				controller.updater.enqueue(buildActivityQuery(req.channelId, req.activity), 1);
			}
		}
		
		// Stored before flush so the callback name is already on the controller when the flush
		// runs.
		controller.alertCallback = alertCallback;
		controller.updater.flush();

		return true;
	}
	
	/**
	 * Values are appended as given; channelId "42" and activity "open" give
	 * "application=channelManager&channelId=42&activity=open".
	 */
	private static String buildActivityQuery(String channelId, String activity) {
		StringBuffer sb = new StringBuffer();

		sb.append("application=channelManager");
		sb.append("&channelId=");
		sb.append(channelId);
		sb.append("&activity=");
		sb.append(activity);
		
		return sb.toString();
	}
	
	public final String toString() {
		return "channelmanager";
	}
	
	public final void destroy() {
	}
	
	public static void register(String channelId, String activity) {
		pendingRequests.addElement(new ChannelRequest(channelId, activity, null));
	}
	
	private void loadRoot(AppController controller) {
		if (rootChannel == null) {
			// If findChannelRoot returns the empty string, the tree is loaded from
			// "/channel.desc".
			rootChannel = loadChannelTree(findChannelRoot(controller), controller, null);
		}
	}
	
	/* Reads the key=value lines of a channel.desc file. */
	private static ReadOnlyNodeList parseDescriptor(String filePath, AppController controller) {
		String body;
		ReadOnlyNodeList retVal = new ReadOnlyNodeList();
		
		try {
			String filePathDesc;
			String key;
			byte[] fileData;
			int i;
			
			filePathDesc = filePath + "/channel.desc";
			
			// A missing file, an empty file or an IOException all give null.
			if ((fileData = controller.storage.readBytes(filePathDesc)) == null) {
				return null;
			}
			
			body = new String(fileData);
			
			i = 0;
			// prevI marks where the current key or value starts.
			int prevI = 0;
			
			char c;

			int bodyLength = body.length();
			
			if (bodyLength == 0) {
				return null;
			}
			
			key = null;

			// An '=' ends the key, and a newline ends the value. A line without '=' reuses the
			// previous key, and is skipped before the first key. Example: "title=News\r\n" stores
			// title = "News", with the carriage return dropped.
			while (i < bodyLength) {
				if ((c = body.charAt(i)) == '=') {
					key = body.substring(prevI, i);
					prevI = i + 1;
				} else if (c == '\n' || i + 1 == bodyLength) {
					int end = (c == '\n') ? i : i + 1;
					String value = (end > 0 && body.charAt(end - 1) == '\r') ? body.substring(prevI, end - 1) : body.substring(prevI, end); 
					prevI = i + 1;

					if (key != null) {
						retVal.setProperty(key, new Value(value));
					}
				}
				
				i++;
			}
		} catch (IOException e) {
			return null;
		}
		
		return retVal;
	}
	
	/**
	 * The children attribute lists subdirectory names separated by commas. Children "a,b" under
	 * "/CH/x" load "/CH/x/a" and "/CH/x/b" and attach them to this node's list before unwrap. A
	 * child that fails returns null and is skipped. A missing descriptor here makes this call
	 * return null.
	 */
	private Node loadChannelTree(String startPath, AppController controller, ReadOnlyNodeList parent) {
		Node node;
		int startPos;
		ReadOnlyNodeList nodeReadOnly;
		String children;
		
		try {
			nodeReadOnly = parseDescriptor(startPath, controller);
			children = nodeReadOnly.getProperty("children").toString();
			
			if (children != null && children.length() > 0) {
				int i = 0;
				startPos = 0;
				int childrenLength = children.length();

				while (i < childrenLength) {
					char c = children.charAt(i);
					if (c == ',') {
						String targetPath = startPath + "/" + children.substring(startPos, i);
						loadChannelTree(targetPath, controller, nodeReadOnly);
					
						startPos = i + 1;
					}
					i++;
				}
				
				// The last name has no trailing comma, so it is loaded after the loop.
				String targetPath = startPath + "/" + children.substring(startPos, i);
				loadChannelTree(targetPath, controller, nodeReadOnly);
			}
	
			node = nodeReadOnly.unwrap();
			if (parent != null) {
				// A child joins the tree only through this add; the recursive calls' return values
				// are not used.
				parent.add(node);
			}
			
		} catch (Exception e) {
			return null;
		}
		
		return node;
	}
	
	private static String findChannelRoot(AppController controller) {
		Storage storage = controller.storage;

		String channelDir = "CH/";
		
		Vector v = storage.listFiles(channelDir);
		
		for (int i = 0; i < v.size(); i++) {
			String entry = (String)v.elementAt(i);
			
			int length = entry.length();
			
			// Takes the first entry longer than 11 characters and drops its last character;
			// "abcdefghijkl/" gives "/CH/abcdefghijkl".
			if (length > 11) {
				return "/" + channelDir + entry.substring(0, length - 1);
			}
		}
		
		// With no such entry the result is the empty string.
		return "";
	}
}
