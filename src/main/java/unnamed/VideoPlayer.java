/*
 * Shows a video as a UI component backed by a MultimediaModule that it owns. Script properties go
 * through applyProperty, which updates local fields and forwards geometry, visibility and rotation
 * to the player. invoke maps script methods to play, pause, resume, stop and fullscreen calls.
 * play sends a playvideo command carrying all current settings, and each layout or size update
 * re-places the player at the component's position plus the container's screen offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

public final class VideoPlayer extends UiComponent {

	private String src = null;
	private String contentType = null;
	private int volume = 50;
	private int loop = 1;
	private String callback = null;
	private boolean autostart = true;
	private MultimediaModule player = null;
	private int rotate = 0;

	public VideoPlayer() {
		player = new MultimediaModule();
		player.owner = this;
	}

	public final boolean handleKey(int keyCode) {
		return false;
	}

	public final void paintContent(Graphics g, int xx, int yy) {
		// While the player is paused nothing is drawn here, not even the background.
		if (player != null && player.paused)
			return;
		paintBackground(g, xx, yy);
	}

	public final Node unwrap() {
		// Unwrapping starts playback when autostart is set and still returns this component.
		if (autostart)
			play();
		return this;
	}

	private void play() {
		// A paused player is resumed in place rather than reloaded; callers clear paused first to
		// force a fresh start.
		if (player != null && player.paused) {
			setPlaying(true);
			return;
		}
		// Any current playback is stopped, which also fires event 0x79, before the new command is
		// sent.
		this.stop();
		// Position is made absolute: x 10 inside a container at screen x 20 gives 30, and without
		// a container the offset is 0.
		int ox = 0, oy = 0;
		if (container != null) {
			ox = container.getScreenX();
			oy = container.getScreenY();
		}
		// The order of these eleven values forms the playvideo argument list; the last is the
		// visibility bit from flags.
		Value[] values = { new Value(src), new Value(x + ox),
				new Value(y + oy), new Value(width), new Value(height),
				new Value(loop), new Value(contentType), new Value(volume),
				new Value(callback), new Value(rotate),
				new Value((flags & 0x400000) != 0) };
		player.dispatch(new ModuleCommand("multimedia", "playvideo", values), AppController.instance);
		if (container != null) {
			container.updateSize();
			container.layoutChildren();
		}
	}

	private void stop() {
		player.stop();
		fireEvent((byte) 0x79, null);
	}

	private void setPlaying(boolean b) {
		player.setPlaying(b);
	}

	private void toggleFullscreen() {
		if (player != null)
			player.toggleFullscreen();
	}

	private boolean isFullscreen() {
		if (player != null)
			return player.fullscreen;
		return false;
	}

	private boolean isPlaying() {
		if (player != null)
			return MultimediaModule.isActive() && !player.paused;
		return false;
	}

	/**
	 * Returns false for unknown keys. "bordercolor" is accepted but only triggers a warning.
	 * updatePlayerBounds later adds the container offset to x and y.
	 */
	public final boolean applyProperty(String key, Value val) {
		if ("visible".equals(key)) {
			// bit 0x400000 of flags holds the visibility
			if (val.toBoolean()) {
				flags |= 0x400000;
				player.setVisible(true);
			} else {
				flags &= ~0x400000;
				player.setVisible(false);
			}
		} else if ("x".equals(key)) {
			setX(val);
			player.setX(x);
		} else if ("y".equals(key)) {
			setY(val);
			player.setY(y);
		} else if ("h".equals(key)) {
			heightSet = true;
			super.setHeight(val);
			player.setHeight(height);
		} else if ("w".equals(key)) {
			widthSet = true;
			setWidth(val);
			player.setWidth(width);
		} else if ("volume".equals(key)) {
			volume = val.toInt();
			this.applyVolume();
		} else if ("src".equals(key)) {
			src = val.toString();
			if (MultimediaModule.isActive()) {
				// Clearing paused makes play() load the new source instead of only resuming; while
				// the module is inactive, only the field changes.
				player.paused = false;
				play();
			}
		} else if ("contentType".equals(key)) {
			contentType = val.toString();
			if (MultimediaModule.isActive()) {
				player.paused = false;
				play();
			}
		} else if ("callback".equals(key)) {
			callback = val.toString();
		} else if ("loop".equals(key)) {
			loop = val.toInt();
		} else if ("rotate".equals(key)) {
			rotate = val.toInt();
			player.rotation = rotate;
		} else if ("autostart".equals(key)) {
			autostart = val.toBoolean();
		} else if ("bordercolor".equals(key)) {
			this.warnUnknownAttribute(key);
		} else {
			return false;
		}
		return true;
	}

	public final Value getOwnProperty(String key) {
		// Width and height are read back from the player, not from the local fields; unknown keys
		// give null.
		if ("volume".equals(key)) {
			return new Value(volume);
		} else if ("src".equals(key)) {
			return new Value(src);
		} else if ("contentType".equals(key)) {
			return new Value(contentType);
		} else if ("w".equals(key)) {
			return new Value(player.getWidth());
		} else if ("h".equals(key)) {
			return new Value(player.getHeight());
		} else if ("autostart".equals(key)) {
			return new Value(autostart);
		}
		return null;
	}

	public final void invoke(ModuleCommand cmd) {
		if ("play".equals(cmd.method)) {
			this.play();
		} else if ("pause".equals(cmd.method)) {
			this.setPlaying(false);
		} else if ("resume".equals(cmd.method)) {
			this.setPlaying(true);
		} else if ("stop".equals(cmd.method)) {
			this.stop();
		} else if ("fullscreen".equals(cmd.method)) {
			this.toggleFullscreen();
		} else if ("isFullscreen".equals(cmd.method)) {
			// The answer reaches the caller through cmd.result as TRUE or FALSE.
			if (this.isFullscreen()) {
				cmd.result = Value.TRUE;
			} else {
				cmd.result = Value.FALSE;
			}
		} else if ("isPlaying".equals(cmd.method)) {
			if (isPlaying()) {
				cmd.result = Value.TRUE;
			} else {
				cmd.result = Value.FALSE;
			}
		} else {
			// Methods not handled here are passed to the base component.
			super.invoke(cmd);
		}
	}

	private void applyVolume() {
		VolumeControl c = player.getVolumeControl();
		if (c != null) {
			// Levels 0 to 100 are applied unmuted; anything outside that range, such as 150 or -5,
			// falls back to level 50 unmuted.
			if (volume <= 100 && volume >= 0) {
				c.setLevel(volume);
				c.setMute(false);
			} else if (volume == 0) {
				c.setLevel(0);
				c.setMute(true);
			} else {
				c.setLevel(50);
				c.setMute(false);
			}
		}
	}

	public final String getTypeName() {
		return "Video";
	}

	public final void setWidth(Value val) {
		super.setWidth(val);
	}

	public final void setHeight(Value val) {
		super.setHeight(val);
	}

	public final void layoutChildren() {
		super.layoutChildren();
		updatePlayerBounds();
	}

	public final void updateSize() {
		super.updateSize();
		updatePlayerBounds();
	}

	private void updatePlayerBounds() {
		// Keeps the player's screen rectangle in step with the component: y 5 in a container at
		// screen y 40 puts the player at y 45.
		int ax = 0, ay = 0;
		if (container != null) {
			ax = container.getScreenX();
			ay = container.getScreenY();
		}
		player.setX(x + ax);
		player.setY(y + ay);
		player.setHeight(height);
		player.setWidth(width);
	}
}
