/*
 * Drives the browser on a card holding e/videos/clip.3gp, and checks the folder lists, the package
 * list with its computed offsets, alerts for bad packages, and a loose video played straight from
 * its file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 4, 5 and 7: browsing the card, opening a package and playing a video file.
 */
public class BrowserTest extends Phone {
	@Before
	public void startOnACard() throws Exception {
		start(true);
		new File(card, "e/videos").mkdir();
		// 800 zero bytes with no sound track; at the player's 125 microseconds a byte it lasts
		// 100000 microseconds.
		Files.write(new File(card, "e/videos/clip.3gp").toPath(), new byte[800]);
	}

	@Test
	public void cardListsRootsThenFoldersAndGoesUp() throws Exception {
		VideoBrowser browser = browse();
		assertEquals(Arrays.asList("e/"), items(browser));
		choose("e/", "videos/");
		assertEquals(Arrays.asList("..", "clip.3gp"), items(browser));
		// The list puts ".." at selection 0, so fire goes up one folder.
		key(-5);
		assertEquals(Arrays.asList("..", "videos/"), items(browser));
		key(-5);
		assertEquals(Arrays.asList("e/"), items(browser));
	}

	@Test
	public void packageListsItsEntries() throws Exception {
		writePackage("e/two.pkg", 300, 500);
		VideoBrowser browser = browse("e/", "two.pkg");
		assertEquals(Arrays.asList("..", "t0", "t1"), items(browser));
		assertEquals(500, VideoBrowser.entries[1].fileSize);
		// The videos take 300 + 500 = 800 bytes at the file's end, so they start 800 bytes before
		// its length.
		int start = (int) new File(card, "e/two.pkg").length() - 800;
		assertEquals(start, VideoBrowser.entries[0].offset);
		assertEquals(start + 300, VideoBrowser.entries[1].offset);
		key(-5);
		assertEquals(Arrays.asList("..", "two.pkg", "videos/"), items(browser));
	}

	@Test
	public void brokenPackageShowsAnAlert() throws Exception {
		writePackage("e/cut.pkg", 300, 500);
		File cut = new File(card, "e/cut.pkg");
		byte[] bytes = Files.readAllBytes(cut.toPath());
		// One byte short, the videos' computed start falls inside the header, so opening fails.
		Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 1));
		Files.write(new File(card, "e/not.pkg").toPath(), "not a package".getBytes());
		VideoBrowser browser = browse("e/", "cut.pkg");
		dismiss();
		choose("not.pkg");
		dismiss();
		// Both failures leave the folder list as it was.
		assertEquals(Arrays.asList("..", "cut.pkg", "not.pkg", "videos/"), items(browser));
	}

	@Test
	public void videoFilePlaysInStreamMode() throws Exception {
		browse("e/", "videos/", "clip.3gp");
		waitFor(() -> current() instanceof PlayerCanvas);
		PlayerCanvas canvas = (PlayerCanvas) current();
		Player player = (Player) field(canvas, "player");
		assertEquals(-1, field(canvas, "index"));
		VideoControl video = (VideoControl) field(canvas, "videoControl");
		// The 176x144 source is scaled to the canvas width, keeping its shape.
		assertEquals(canvas.getWidth() * 144 / 176, video.getDisplayHeight());
		waitFor(() -> (Boolean) field(canvas, "paused"));
		assertNull(field(canvas, "player"));
		// Playback has ended: 800 bytes times 125 microseconds.
		assertEquals(800 * 125, player.getMediaTime());
	}
}
