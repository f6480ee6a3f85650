/*
 * Checks the start: the splash and its sound, leaving the splash by a key or by its timer, the
 * instruction form and its commands, the warning form when there is no file access, and Exit
 * ending the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 to 3: the start, the splash, the instruction form and Exit.
 */
public class StartTest extends Phone {
	@Test
	public void splashShowsAndAKeyLeavesIt() throws Exception {
		start(true);
		assertTrue(current() instanceof SplashCanvas);
		assertNotNull(VideoShow.splashPlayer);
		key(-5);
		waitFor(() -> current() instanceof Form);
		// Leaving the splash closes its sound player.
		assertEquals(Player.CLOSED, VideoShow.splashPlayer.getState());
		assertEquals("Instruction:", current().getTitle());
		assertEquals(Arrays.asList("Exit", "Card"), labels());
	}

	@Test
	public void timerLeavesTheSplashAlone() throws Exception {
		start(true);
		// After 4.5 s the splash is still shown, and the timer replaces it only later.
		Thread.sleep(4500);
		assertTrue(current() instanceof SplashCanvas);
		waitFor(() -> current() instanceof Form);
		assertEquals("Instruction:", current().getTitle());
	}

	@Test
	public void withoutFileAccessOnlyExit() throws Exception {
		start(false);
		// Without file access, the form shown is the warning, and Exit is its only command.
		key(35);
		waitFor(() -> current() instanceof Form);
		assertEquals("WARNING", current().getTitle());
		assertEquals(Arrays.asList("Exit"), labels());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		start(true);
		key(-5);
		waitFor(() -> current() instanceof Form);
		VideoShow midlet = VideoShow.midlet;
		command("Exit");
		// The MIDlet has ended once the bridge no longer reports it as the current one.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
