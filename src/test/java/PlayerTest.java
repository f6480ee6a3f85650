/*
 * Plays the entries of e/show.pkg, 80000 and 800 bytes, through the browser and checks the player
 * screen. Each entry should be copied into e/o.3gp. The checks cover the four buttons, the volume
 * keys on two platform names, a video without sound, the log form, and rebuilding after the end.
 * An unknown platform name is checked too. Helpers choose an entry, step the static button
 * selection, and wait until an entry plays or has ended.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 6 and 8 to 12: the player screen, on the entries of a package on the card.
 */
public class PlayerTest extends Phone {
	/**
	 * the videos of e/show.pkg, 10 s and 0.1 s long at the stand-in player's rate
	 */
	private byte[][] videos;

	private PlayerCanvas canvas;

	@Before
	public void startOnAPackage() throws Exception {
		start(true);
		videos = writePackage("e/show.pkg", 80000, 800);
		System.setProperty("microedition.platform", "Nokia6300");
		// The volume is static and carries over between tests in one JVM, so it is reset here.
		VideoBrowser.volume = 50;
	}

	/**
	 * Chooses the entry (or video file) in the browser, and waits until its canvas is shown.
	 */
	private void play(String... names) throws Exception {
		choose(names);
		waitFor(() -> current() instanceof PlayerCanvas);
		canvas = (PlayerCanvas) current();
	}

	/**
	 * Moves the selection right to this button and presses it.
	 */
	private void press(int button) throws Exception {
		// The selected button is static and carries over from canvas to canvas, so the right key
		// is pressed until it matches.
		while ((Integer) field(PlayerCanvas.class, "selectedButton") != button) {
			key(-4);
		}
		key(-5);
	}

	/**
	 * Waits until the entry is loaded: it plays, or has already ended.
	 */
	private void loaded() throws Exception {
		// The 800-byte entry can end before this check, which leaves the player null and the
		// canvas paused.
		waitFor(() -> player() != null || (Boolean) field(canvas, "paused"));
	}

	private Player player() throws Exception {
		return (Player) field(canvas, "player");
	}

	private byte[] written() throws Exception {
		// Every entry is copied into this file before it plays.
		return Files.readAllBytes(new File(card, "e/o.3gp").toPath());
	}

	@Test
	public void entryIsCopiedToTheFileAndPlays() throws Exception {
		browse("e/", "show.pkg");
		play("t0");
		assertArrayEquals(videos[0], written());
		assertEquals(Player.STARTED, player().getState());
		// Button 2 goes back to the browser.
		press(2);
		waitFor(() -> current() instanceof VideoBrowser);
		play("t1");
		assertArrayEquals(videos[1], written());
	}

	@Test
	public void buttonsInFileMode() throws Exception {
		browse("e/", "show.pkg");
		play("t0");
		// Button 1 pauses, leaving the player PREFETCHED, and a second press starts it again.
		press(1);
		assertEquals(Player.PREFETCHED, player().getState());
		press(1);
		assertEquals(Player.STARTED, player().getState());
		key(-3);
		assertEquals(0, field(PlayerCanvas.class, "selectedButton"));
		// Left from button 0 wraps round to 3, and right from 3 wraps to 0.
		key(-3);
		assertEquals(3, field(PlayerCanvas.class, "selectedButton"));
		key(-4);
		assertEquals(0, field(PlayerCanvas.class, "selectedButton"));
		press(0);
		// Button 0 on the first entry keeps index 0.
		assertEquals(0, field(canvas, "index"));
		loaded();
		press(3);
		assertEquals(1, field(canvas, "index"));
		loaded();
		press(3);
		// Button 3 on the last entry keeps index 1.
		assertEquals(1, field(canvas, "index"));
		loaded();
		assertArrayEquals(videos[1], written());
		press(0);
		assertEquals(0, field(canvas, "index"));
		loaded();
		press(2);
		waitFor(() -> current() instanceof VideoBrowser);
		assertNull(player());
	}

	@Test
	public void forwardAndBackwardSeekInStreamMode() throws Exception {
		// 80000 bytes last 10 s at 125 microseconds a byte, room enough for both seeks.
		Files.write(new File(card, "e/long.3gp").toPath(), videos[0]);
		browse("e/");
		play("long.3gp");
		press(3);
		assertTrue(player().getMediaTime() >= 2000000);
		press(0);
		assertTrue(player().getMediaTime() < 1000000);
	}

	@Test
	public void volumeKeys() throws Exception {
		browse("e/", "show.pkg");
		play("t0");
		VolumeControl volume = (VolumeControl) field(PlayerCanvas.class, "volumeControl");
		assertEquals(50, volume.getLevel());
		key(-1);
		// Up raises the level by 10 and shows it on the alert's gauge.
		assertEquals(60, dismiss().getIndicator().getValue());
		assertEquals(60, volume.getLevel());
		VideoBrowser.volume = 95;
		key(50);
		// Key 50 raises the level from 95, and it is held at 100.
		assertEquals(100, dismiss().getIndicator().getValue());
		VideoBrowser.volume = 5;
		key(-2);
		// Down from 5 is held at 0.
		assertEquals(0, dismiss().getIndicator().getValue());
		assertEquals(0, volume.getLevel());
		System.setProperty("microedition.platform", "j2me");
		key(-1);
		assertEquals(20, volume.getLevel());
		key(-6);
		assertEquals(0, volume.getLevel());
		assertEquals(0, VideoBrowser.volume);
		// Under this platform name, no alert covers the canvas.
		assertSame(canvas, current());
	}

	@Test
	public void videoWithoutSoundIsShownAndKeepsTheVolumeKeys() throws Exception {
		Files.write(new File(card, "e/mute.3gp").toPath(), new byte[800]);
		browse("e/");
		play("mute.3gp");
		// With no sound track there is no volume control, but the video is still shown.
		assertTrue((Boolean) field(field(canvas, "videoControl"), "visible"));
		key(-1);
		assertEquals(60, dismiss().getIndicator().getValue());
		System.setProperty("microedition.platform", "j2me");
		key(-1);
		assertSame(canvas, current());
	}

	@Test
	public void logFormAndItsOk() throws Exception {
		browse("e/", "show.pkg");
		play("t0");
		// Key 35 opens the log form, and its OK returns to the browser with the player closed.
		key(35);
		waitFor(() -> current() instanceof Form);
		assertTrue(((Form) current()).get(0).toString().length() > 0);
		command("OK");
		waitFor(() -> current() instanceof VideoBrowser);
		assertNull(player());
	}

	@Test
	public void playAfterTheEndRebuildsFromTheFile() throws Exception {
		browse("e/", "show.pkg");
		play("t1");
		waitFor(() -> (Boolean) field(canvas, "paused"));
		assertNull(player());
		byte[] kept = new byte[16000];
		Files.write(new File(card, "e/o.3gp").toPath(), kept);
		press(1);
		// The player is built on the 16000 bytes now in the file, not on the package: 16000 times
		// 125 microseconds.
		assertEquals(16000 * 125, player().getDuration());
		assertArrayEquals(kept, written());
	}

	@Test
	public void otherPlatformsAreNamed() throws Exception {
		browse("e/", "show.pkg");
		play("t0");
		System.setProperty("microedition.platform", "Other-1");
		// Under a platform name it doesn't know, fire shows an alert naming it.
		key(-5);
		waitFor(() -> current() instanceof Alert);
		assertEquals("Need to handle: Other-1", ((Alert) current()).getString());
	}
}
