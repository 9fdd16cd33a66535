package unnamed;

import javax.microedition.media.control.VolumeControl;

/**
 * The multimedia module: plays media through MMAPI for scripts (multimedia.playvideo) and for
 * the Video element, which owns one instance.
 * Written under issue #8; until then its operations throw.
 */
public final class MultimediaModule implements CommandHandler {
	public UiComponent owner;
	public boolean paused;
	public boolean fullscreen;
	public int rotation;

	private static UnsupportedOperationException missing() {
		return new UnsupportedOperationException("multimedia: issue #8");
	}

	/**
	 * True while a player is started.
	 */
	public static boolean isActive() {
		throw missing();
	}

	public void dispatch(MediaCommand cmd, AppController instance) {
		throw missing();
	}

	public void destroy() {
		throw missing();
	}

	/**
	 * true when the program comes back to the foreground, false when it is paused.
	 */
	public void setMuted(boolean resumed) {
		throw missing();
	}

	public void stop() {
		throw missing();
	}

	public void setPlaying(boolean playing) {
		throw missing();
	}

	public void toggleFullscreen() {
		throw missing();
	}

	public void setVisible(boolean visible) {
		throw missing();
	}

	public void setX(int x) {
		throw missing();
	}

	public void setY(int y) {
		throw missing();
	}

	public void setWidth(int width) {
		throw missing();
	}

	public void setHeight(int height) {
		throw missing();
	}

	public int getWidth() {
		throw missing();
	}

	public int getHeight() {
		throw missing();
	}

	public VolumeControl getVolumeControl() {
		throw missing();
	}
}
