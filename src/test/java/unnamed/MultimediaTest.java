/*
 * Drives the multimedia module through its two entry points, the Video element and the script call
 * multimedia.playvideo, on one controller started for the whole class. startProgram writes two
 * one-note MIDI files, a short silent WAV and a 3GP header to storage, and defines a script
 * callback that keeps only the last event. Each test plays one of these files, then checks the
 * static MultimediaModule state and what the callback recorded. After every test the module is
 * destroyed, so each test begins with no player active.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TestApp.run;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MicroEmulator's Manager makes a silent MIDI player on this machine (its synthesizer finds no
 * sound device), fails on WAV when it opens a line and has no video types.
 */
public class MultimediaTest {
	/**
	 * Shared by all tests, so the media files and the reported script variable carry over from one
	 * test to the next.
	 */
	private static AppController app;

	@BeforeClass
	public static void startProgram() throws Exception {
		app = TestApp.start();
		// At 24 ticks per quarter note, a note on at tick 0 and off at tick 24 gives a tune one
		// beat long.
		Sequence seq = new Sequence(Sequence.PPQ, 24);
		Track track = seq.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
		ByteArrayOutputStream midi = new ByteArrayOutputStream();
		// Type 0 is the single-track standard MIDI file format, which the one track above fits.
		MidiSystem.write(seq, 0, midi);
		app.storage.write("media/tune.mid", midi.toByteArray());
		// The same bytes under a second path let a test switch source and expect a new Player
		// object.
		app.storage.write("media/other.mid", midi.toByteArray());
		// 8 kHz, 8-bit, mono, unsigned, little-endian, so the 800 zero frames below are a tenth of
		// a second of silence.
		AudioFormat format = new AudioFormat(8000f, 8, 1, false, false);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800), AudioFileFormat.Type.WAVE, wav);
		app.storage.write("media/beep.wav", wav.toByteArray());
		// Twelve bytes that begin an ftyp box with brand 3gp4; the tests only need the file to
		// exist and expect playback to be refused as not supported.
		app.storage.write("media/clip.3gp", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4' });
		// played overwrites reported on each call with 'event data', so reported() gives only the
		// last event.
		app.scriptEngine.runScript("var reported = ''; function played(event, data) { reported = event + ' ' + data; }");
	}

	/** The last event the module gave the script callback, with its data. */
	private static String reported() throws Exception {
		return run("_d(reported)");
	}

	@After
	public void stopPlayer() {
		// destroy leaves isActive false, as programPauseAndPageChangeReachTheElementsPlayer
		// checks, so the next test starts with no player running.
		app.findModule("multimedia").destroy();
	}

	/**
	 * Sends a no-argument Object command to the element and reads the boolean the element left in
	 * cmd.result; used for isPlaying and isFullscreen.
	 */
	private static boolean ask(VideoPlayer video, String method) {
		ModuleCommand cmd = new ModuleCommand("Object", method, new Value[0]);
		video.invoke(cmd);
		return cmd.result.toBoolean();
	}

	/** multimedia.playvideo from a script, with no content type and the callback played. */
	private static MultimediaModule play(String src, int loop, int volume) {
		// The arguments are src, two zeros, a 176 by 144 area, the loop count, nocontenttype,
		// volume, the callback name, 0 and true. src is pasted into a quoted script literal, so it
		// must hold no single quote.
		app.scriptEngine.runScript("multimedia.playvideo('" + src + "', 0, 0, 176, 144, " + loop + ", nocontenttype, " + volume + ", 'played', 0, true)");
		return (MultimediaModule) app.findModule("multimedia");
	}

	@Test
	public void videoElementPlaysThroughTheModule() throws Exception {
		// Loaded from the system screen library; with autostart true, unwrap starts playback.
		VideoPlayer video = (VideoPlayer) ScreenLoader.load("system.skml:Video");
		video.setProperty("src", new Value("media/tune.mid"));
		video.setProperty("autostart", Value.TRUE);
		video.setProperty("callback", new Value("played"));
		video.unwrap();
		assertTrue(MultimediaModule.isActive());
		assertTrue(ask(video, "isPlaying"));
		video.invoke(new ModuleCommand("Object", "pause", new Value[0]));
		assertFalse(ask(video, "isPlaying"));
		video.invoke(new ModuleCommand("Object", "resume", new Value[0]));
		assertTrue(ask(video, "isPlaying"));
		// A new source set while paused plays, in place of the old clip resumed.
		video.invoke(new ModuleCommand("Object", "pause", new Value[0]));
		// Kept so the test can compare identities: changing src while paused must replace the
		// player, not resume it.
		Player paused = MultimediaModule.player;
		video.setProperty("src", new Value("media/other.mid"));
		assertTrue(ask(video, "isPlaying"));
		assertNotSame(paused, MultimediaModule.player);
		assertFalse(ask(video, "isFullscreen"));
		video.invoke(new ModuleCommand("Object", "fullscreen", new Value[0]));
		assertTrue(ask(video, "isFullscreen"));
		video.invoke(new ModuleCommand("Object", "stop", new Value[0]));
		assertFalse(ask(video, "isPlaying"));
		// Stopping ends the module's activity as well as playback.
		assertFalse(MultimediaModule.isActive());

		// The host refuses WAV here: reported, not thrown.
		video.setProperty("src", new Value("media/beep.wav"));
		video.invoke(new ModuleCommand("Object", "play", new Value[0]));
		assertFalse(ask(video, "isPlaying"));
		// The text after the class name comes from the host's exception, so only the class at the
		// start is checked.
		assertTrue(reported(), reported().startsWith("error java.lang.IllegalArgumentException"));
	}

	@Test
	public void programPauseAndPageChangeReachTheElementsPlayer() {
		// the controller has no multimedia module until a player starts
		AppController.unregisterModule("multimedia");
		VideoPlayer video = (VideoPlayer) ScreenLoader.load("system.skml:Video");
		video.setProperty("src", new Value("media/tune.mid"));
		video.unwrap();
		// Going by the assertions, passing false leaves the element stopped and passing true makes
		// it play.
		AppController.setMultimediaMuted(false);
		assertFalse(ask(video, "isPlaying"));
		AppController.setMultimediaMuted(true);
		assertTrue(ask(video, "isPlaying"));
		// paused by the user, it stays paused over the program's pause
		video.invoke(new ModuleCommand("Object", "pause", new Value[0]));
		AppController.setMultimediaMuted(false);
		AppController.setMultimediaMuted(true);
		// The user's pause is kept apart from the program's, so the true call does not restart the
		// player.
		assertFalse(ask(video, "isPlaying"));
		app.findModule("multimedia").destroy();
		assertFalse(MultimediaModule.isActive());
	}

	@Test
	public void volumeIsKeptIn0To100() {
		// A volume of 101 is out of range and comes back as 50, not clamped to 100; a volume of 0
		// is kept as 0.
		assertEquals(50, play("media/tune.mid", 1, 101).volume);
		assertEquals(0, play("media/tune.mid", 1, 0).volume);
	}

	@Test
	public void loopPlaysAgainUntilTheCountIsDone() throws Exception {
		// A loop count of 2 means two plays: the first END_OF_MEDIA restarts the player and the
		// second ends the module.
		play("media/tune.mid", 2, 50);
		MultimediaModule module = (MultimediaModule) app.findModule("multimedia");
		// Calling playerUpdate directly delivers end of media without waiting for the tune to
		// finish.
		module.playerUpdate(MultimediaModule.player, PlayerListener.END_OF_MEDIA, null);
		assertTrue(MultimediaModule.isActive());
		module.playerUpdate(MultimediaModule.player, PlayerListener.END_OF_MEDIA, null);
		assertFalse(MultimediaModule.isActive());
		assertEquals("endOfMedia null", reported());

		// With a loop of -1 there is no count to run out, so three ends in a row still leave the
		// module active.
		play("media/tune.mid", -1, 50);
		for (int i = 0; i < 3; i++) {
			module.playerUpdate(MultimediaModule.player, PlayerListener.END_OF_MEDIA, null);
		}
		assertTrue(MultimediaModule.isActive());
	}

	@Test
	public void missingAndRefusedSourcesAreReported() throws Exception {
		// A missing file is reported to the callback by path rather than thrown, and no player
		// stays active.
		play("media/none.mid", 1, 50);
		assertFalse(MultimediaModule.isActive());
		assertEquals("error not found: media/none.mid", reported());
		play("media/clip.3gp", 1, 50);
		assertFalse(MultimediaModule.isActive());
		// Only the end of the message is fixed; the 3GP type is refused whether the file comes
		// from storage or an http URL.
		assertTrue(reported(), reported().endsWith("not supported: media/clip.3gp"));
		play("http://localhost/clip.3gp", 1, 50);
		assertTrue(reported(), reported().endsWith("not supported: http://localhost/clip.3gp"));
	}
}
