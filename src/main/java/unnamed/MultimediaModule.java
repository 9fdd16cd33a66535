package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The multimedia module: plays media through MMAPI for scripts (multimedia.playvideo) and for
 * the Video element, which owns one instance. One player plays at a time: it is shared by all
 * instances, so the controller's module stops and mutes what a Video element started.
 * Player events and what the host refuses go to the script callback as (event, data).
 */
public final class MultimediaModule implements CommandHandler, PlayerListener {
	static Player player;
	private static VideoControl video;
	/** The module whose player plays; its rectangle, loop and callback apply. */
	private static MultimediaModule current;
	/** Set while the program is paused with the player stopped for it. */
	private static boolean interrupted;
	public UiComponent owner;
	public boolean paused;
	public boolean fullscreen;
	public int rotation;
	private int x, y, width, height;
	private boolean visible = true;
	/** Plays left; negative plays on until stopped. */
	private int loop;
	int volume;
	private String callback;

	/**
	 * True while a player is started, paused or not.
	 */
	public static boolean isActive() {
		return player != null;
	}

	public void dispatch(ModuleCommand cmd, AppController controller) {
		if ("playvideo".equals(cmd.method)) {
			ScriptEngine.checkArgs(cmd.args, 1, 11, cmd);
			play(cmd.args, controller);
		} else {
			// Unknown command: no result.
			cmd.result = null;
		}
	}

	/**
	 * src, x, y, w, h, loop, contentType, volume, callback, rotate, visible: src is a path in
	 * the content store or a URL; without contentType the store path's extension gives it. A
	 * volume outside 0..100 gives 50.
	 */
	private void play(Value[] args, AppController controller) {
		close();
		current = this;
		// The controller destroys and mutes media through the module it keeps under this name.
		controller.findModule("multimedia");
		String src = args[0].toString();
		x = intArg(args, 1, 0);
		y = intArg(args, 2, 0);
		width = intArg(args, 3, 0);
		height = intArg(args, 4, 0);
		loop = intArg(args, 5, 1);
		String type = args.length > 6 ? args[6].toString() : null;
		volume = intArg(args, 7, 50);
		if (volume < 0 || volume > 100) {
			volume = 50;
		}
		callback = args.length > 8 ? args[8].toString() : null;
		rotation = intArg(args, 9, 0);
		visible = args.length <= 10 || args[10].toBoolean();
		String path = src == null ? "" : Storage.normalizePath(src);
		byte[] data = null;
		if (Storage.getProtocol(path).length() == 0) {
			data = src == null ? null : controller.storage.readFile(path);
			if (data == null) {
				report(PlayerListener.ERROR, "not found: " + src);
				return;
			}
			if (type == null) {
				type = Storage.getMimeType(path);
			}
		}
		try {
			Player p = data == null ? Manager.createPlayer(src) : Manager.createPlayer(new ByteArrayInputStream(data), type);
			if (p == null) {
				throw new IllegalArgumentException("not supported: " + src);
			}
			player = p;
			p.addPlayerListener(this);
			p.realize();
			video = (VideoControl) p.getControl("VideoControl");
			if (video != null) {
				video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, GameScreen.getInstance());
				showVideo();
			}
			VolumeControl c = getVolumeControl();
			if (c != null) {
				c.setLevel(volume);
			}
			p.start();
		} catch (Exception e) {
			fail(e);
		}
	}

	private static int intArg(Value[] args, int i, int missing) {
		return args.length > i ? args[i].toInt() : missing;
	}

	/**
	 * Events of the playing player go to the callback. At the end of the media the player starts
	 * again while plays are left, else it is closed.
	 */
	public void playerUpdate(Player p, String event, Object data) {
		if (p != player) {
			return;
		}
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			if (loop < 0 || --loop > 0) {
				try {
					p.setMediaTime(0);
					p.start();
				} catch (Exception e) {
					fail(e);
					return;
				}
			} else {
				close();
			}
		} else if (PlayerListener.ERROR.equals(event)) {
			close();
		}
		report(event, data);
	}

	private void fail(Exception e) {
		close();
		report(PlayerListener.ERROR, e.toString());
	}

	private void report(String event, Object data) {
		ScriptEngine engine = AppController.instance.scriptEngine;
		if (callback != null && engine.hasFunction(callback)) {
			engine.callFunction(callback, new Value[] { new Value(event), new Value(data == null ? null : data.toString()) });
		}
	}

	/**
	 * Closes the player, whichever module started it.
	 */
	private static void close() {
		Player p = player;
		player = null;
		video = null;
		interrupted = false;
		if (current != null) {
			current.paused = false;
			current = null;
		}
		if (p != null) {
			p.close();
		}
	}

	public void destroy() {
		close();
	}

	/**
	 * true when the program comes back to the foreground, false when it is paused.
	 */
	public void setResumed(boolean resumed) {
		MultimediaModule m = current;
		if (m == null) {
			return;
		}
		if (!resumed && player != null && !m.paused) {
			m.setPlaying(false);
			interrupted = true;
		} else if (resumed && interrupted) {
			interrupted = false;
			m.setPlaying(true);
		}
	}

	/**
	 * Stops this module's player; another module's player plays on.
	 */
	public void stop() {
		if (current == this) {
			close();
		}
	}

	/**
	 * Pauses or resumes this module's player.
	 */
	public void setPlaying(boolean playing) {
		if (current != this || player == null || paused != playing) {
			return;
		}
		try {
			if (playing) {
				player.start();
			} else {
				player.stop();
			}
			paused = !playing;
		} catch (Exception e) {
			fail(e);
		}
	}

	public void toggleFullscreen() {
		fullscreen = !fullscreen;
		updateVideo();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		updateVideo();
	}

	public void setX(int x) {
		this.x = x;
		updateVideo();
	}

	public void setY(int y) {
		this.y = y;
		updateVideo();
	}

	public void setWidth(int width) {
		this.width = width;
		updateVideo();
	}

	public void setHeight(int height) {
		this.height = height;
		updateVideo();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private void updateVideo() {
		try {
			showVideo();
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * Puts the video of this module's player in its rectangle, or the whole screen.
	 */
	private void showVideo() throws Exception {
		if (current != this || video == null) {
			return;
		}
		video.setDisplayFullScreen(fullscreen);
		if (!fullscreen) {
			video.setDisplayLocation(x, y);
			if (width > 0 && height > 0) {
				video.setDisplaySize(width, height);
			}
		}
		video.setVisible(visible);
	}

	/**
	 * The volume of this module's player; null without one, or where the host offers none.
	 */
	public VolumeControl getVolumeControl() {
		if (current != this || player == null) {
			return null;
		}
		return (VolumeControl) player.getControl("VolumeControl");
	}
}
