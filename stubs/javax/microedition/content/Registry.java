/* Stand-in for the phone's JSR-211 content handler API, which no registry serves: only the members this project calls. */
package javax.microedition.content;

import java.io.IOException;

/** No content handlers are registered behind this stand-in: invocations fail and no responses arrive. */
public class Registry {
	private final String classname;
	private ResponseListener listener;

	private Registry(String classname) {
		this.classname = classname;
	}

	public static Registry getRegistry(String classname) {
		return new Registry(classname);
	}

	public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
		throw new ContentHandlerException("no content handler registered for " + classname);
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public boolean invoke(Invocation invocation) throws IOException, ContentHandlerException {
		throw new ContentHandlerException("no content handler registered");
	}

	public Invocation getResponse(boolean wait) {
		return null;
	}
}
