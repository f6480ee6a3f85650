import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Starts VideoShow in MicroEmulator's Headless emulator, with a card of the test's own, and works
 * it as a user does.
 */
abstract class Phone {
	/**
	 * the card's folder; file:///e/ is its folder e
	 */
	static File card;

	static void start(boolean fileAccess) throws Exception {
		File home = Files.createTempDirectory("videoshow").toFile();
		System.setProperty("user.home", home.getPath());
		card = new File(home, ".microemulator/filesystem");
		new File(card, "e").mkdirs();
		List<String> args = new ArrayList<>(
				Arrays.asList("--device", "org/microemu/device/default/nokia.xml", "--appclassloader", "system"));
		if (fileAccess) {
			args.addAll(Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
		} else {
			// an earlier start in this JVM has registered file access
			MIDletSystemProperties.clearProperty("microedition.io.file.FileConnection.version");
		}
		args.add("VideoShow");
		Headless.main(args.toArray(new String[0]));
		waitFor(() -> current() instanceof SplashCanvas);
	}

	/**
	 * Writes a package of entries titled t0, t1, ... with videos of these sizes, each naming a sound
	 * track, and returns the videos' bytes.
	 */
	static byte[][] writePackage(String name, int... sizes) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[][] videos = new byte[sizes.length][];
		out.writeInt(sizes.length);
		for (int i = 0; i < sizes.length; i++) {
			out.writeUTF("t" + i);
			out.writeUTF("about t" + i);
			out.writeLong(sizes[i] / 8);
			out.writeInt(sizes[i]);
			out.writeInt(0);
			videos[i] = new byte[sizes[i]];
			Arrays.fill(videos[i], (byte) i);
			System.arraycopy("soun".getBytes(), 0, videos[i], 0, 4);
		}
		for (byte[] video : videos) {
			out.write(video);
		}
		Files.write(new File(card, name).toPath(), bytes.toByteArray());
		return videos;
	}

	/**
	 * From the instruction form, opens the card with Card, then chooses these names one after
	 * another with the down and fire keys.
	 */
	static VideoBrowser browse(String... names) throws Exception {
		key(-5);
		waitFor(() -> current() instanceof Form);
		command("Card");
		waitFor(() -> current() instanceof VideoBrowser);
		return choose(names);
	}

	static VideoBrowser choose(String... names) throws Exception {
		VideoBrowser browser = (VideoBrowser) current();
		for (String name : names) {
			while (!name.equals(((Vector<?>) field(browser, "items")).get((Integer) field(browser, "selected")))) {
				key(-2);
			}
			key(-5);
		}
		return browser;
	}

	/**
	 * the names listed, ".." first and the rest sorted
	 */
	static List<?> items(VideoBrowser browser) throws Exception {
		List<String> items = new ArrayList<>((Vector<String>) field(browser, "items"));
		Collections.sort(items);
		return items;
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(VideoShow.midlet).getDisplayAccess();
	}

	static Displayable current() {
		return VideoShow.display == null ? null : VideoShow.display.getCurrent();
	}

	/**
	 * Presses a key, and waits until the emulator has handled it.
	 */
	static void key(int keyCode) throws Exception {
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
		CountDownLatch done = new CountDownLatch(1);
		VideoShow.display.callSerially(done::countDown);
		assertTrue("the emulator took no more events", done.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Chooses the command with this label on the current screen, as its soft key does.
	 */
	static void command(String label) throws Exception {
		Displayable screen = current();
		access().commandAction((Command) commands(screen).get(labels().indexOf(label)), screen);
	}

	/**
	 * Dismisses the alert on screen, and waits for the screen behind it.
	 */
	static Alert dismiss() throws Exception {
		waitFor(() -> current() instanceof Alert);
		Alert alert = (Alert) current();
		access().commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor(() -> !(current() instanceof Alert));
		return alert;
	}

	/**
	 * the labels of the current screen's commands
	 */
	static List<String> labels() throws Exception {
		List<String> labels = new ArrayList<>();
		for (Object command : commands(current())) {
			labels.add(((Command) command).getLabel());
		}
		return labels;
	}

	private static Vector<?> commands(Displayable screen) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector<?>) commands.invoke(screen);
	}

	/**
	 * a field of an object, or a static field of a class
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
