/*
 * Starts the application: startApp stores the MIDlet and its display in static fields that every
 * screen and the tests read, tries the splash music, then shows the splash.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class VideoShow extends MIDlet {
	/**
	 * the display that every screen is shown on
	 */
	static Display display;

	/**
	 * splash sound player
	 */
	static Player splashPlayer;

	/**
	 * the running MIDlet
	 */
	static VideoShow midlet;

	protected void startApp() {
		midlet = this;
		display = Display.getDisplay(this);
		try {
			splashPlayer = Manager.createPlayer(getClass().getResourceAsStream("/splash.mid"), "audio/midi");
			// If the sound fails, the splash still shows, without music.
			splashPlayer.start();
		} catch (Exception e) {
		}
		display.setCurrent(new SplashCanvas(display));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
