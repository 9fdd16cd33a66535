/* Stand-in for the video control of the phone's JSR-135 MMAPI, which MicroEmulator's MIDP jar lacks and no registry serves: only the members this project calls. No player here offers it, so getControl("VideoControl") gives null. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);
}
