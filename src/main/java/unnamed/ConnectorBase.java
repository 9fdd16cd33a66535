/*
 * Base for connectors picked by URL prefix: create returns a file, HTTP, SMS or MMS subclass. Each
 * operation here throws a ScriptException naming the protocol unless a subclass overrides it.
 * Subclasses set protocol and url, and logEvent reports progress to script code through the logTag
 * handler name.
 */
package unnamed;

public abstract class ConnectorBase extends Handle {
	public String url;
	public boolean connected = false;
	public String outputPath = null;
	public boolean heapBypass = false;
	public boolean forceFile = false;
	public byte state = 0;
	public String protocol;

	/**
	 * Prefixes are tested in order, and any URL starting with "http", including "https", goes to
	 * HttpTransfer; anything unmatched throws.
	 */
	public static ConnectorBase create(String url) {
		if (url.startsWith("file:///")) {
			return new FileConnector(url);
		} else if (url.startsWith("http")) {
			return new HttpTransfer(url);
		} else if (url.startsWith("sms://")) {
			return new SmsConnector(url);
		} else if (url.startsWith("mms://")) {
			return new MmsSender(url);
		} else{
			throw new ScriptException(new ErrorInfo("Unsupported connector protocol: "+ url, "", 3));
		}
	}

	public byte[] read()
	{
		throw new ScriptException(new ErrorInfo("read(): Unsupported operation for " + protocol + " connector", "", 3));
	}
	public void write(byte[] data, boolean append)
	{
		throw new ScriptException(new ErrorInfo("write(): Unsupported operation for " + protocol + " connector", "", 3));
	}
	public void sendMessage(ConnectorMessage message, String logTag)
	{
		throw new ScriptException(new ErrorInfo("sendMsg(object): Unsupported operation for " + protocol + " connector", "", 3));
	}
		
	public abstract void close(boolean closeStreams);

	public String logTag;
	/**
	 * Builds a script call from the handler name. For example, logTag "onLog" with phase 1, a 2, b
	 * 3 and inherited index 4 runs "onLog(1, 2, 3, 4);". With no logTag nothing runs.
	 */
	public final void logEvent(int phase, int a, int b) {
		if (logTag != null) {
			String msg = logTag + "(" + phase + ", " + a + ", " + b + ", "
					+ index + ");";
			ConnectorController.runScript(msg);
		}
	}

	public void listen(String logTag) {
		throw new ScriptException(new ErrorInfo("listen(): Unsupported operation for " + protocol + " connector", "", 3));
	}
	
	public void setAttribute(String key, String val) {
		super.setAttribute(key, val);
		// forceFile is only ever switched on here; once FORCE_FILE is "true", later attributes
		// never clear it.
		if (getAttribute("FORCE_FILE") != null) {
			if ("true".equals(getAttribute("FORCE_FILE"))) {
				forceFile = true;
			}
		}
	}
}
