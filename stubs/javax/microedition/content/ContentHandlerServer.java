/* Stand-in for the phone's JSR-211 content handler API, which no registry serves: only the members this project calls. */
package javax.microedition.content;

public interface ContentHandlerServer {
	Invocation getRequest(boolean wait);

	boolean finish(Invocation invocation, int status);

	void setListener(RequestListener listener);
}
