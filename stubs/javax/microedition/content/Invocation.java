/* Stand-in for the phone's JSR-211 content handler API, which no registry serves: only the members this project calls. */
package javax.microedition.content;

public class Invocation {
	public static final int INIT = 1;
	public static final int OK = 5;
	public static final int CANCELLED = 6;
	public static final int ERROR = 7;

	String id;
	private String action;
	String url;
	String type;
	boolean responseRequired = true;
	int status = INIT;
	private String[] args = new String[0];
	/** The registry that invoked this, which finish answers. */
	Registry caller;

	public Invocation() {
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setResponseRequired(boolean responseRequired) {
		this.responseRequired = responseRequired;
	}

	public int getStatus() {
		return status;
	}

	public void setArgs(String[] args) {
		this.args = args;
	}

	public String[] getArgs() {
		return args;
	}
}
