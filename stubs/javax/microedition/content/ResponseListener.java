/* Stand-in for the phone's JSR-211 content handler API, which no registry serves: only the members this project calls. */
package javax.microedition.content;

public interface ResponseListener {
	void invocationResponseNotify(Registry registry);
}
