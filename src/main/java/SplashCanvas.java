/*
 * Shows a splash screen with a logo and text. It moves on to an instruction form after five
 * seconds through a SplashTimerTask, or at once on any key or pointer press. The form depends on
 * whether the FileConnection API version property is present. Card opens a VideoBrowser sized from
 * the dimensions recorded during paint, and Exit ends the MIDlet.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements CommandListener {
	/**
	 * screen width
	 */
	private int screenWidth;

	/**
	 * screen height
	 */
	private int screenHeight;

	/**
	 * splash logo image
	 */
	private Image logo = null;

	/**
	 * timer that moves on from the splash screen
	 */
	private Timer timer = new Timer();

	/**
	 * exit command
	 */
	private Command exitCommand = new Command("Exit", Command.BACK, 1);

	/**
	 * card command
	 */
	private Command cardCommand = new Command("Card", Command.ITEM, 1);

	/**
	 * The display argument is not used; the screens are set through VideoShow.display.
	 */
	public SplashCanvas(Display display) {
		setFullScreenMode(true);
	}

	protected final void keyPressed(int keyCode) {
		showInstructions();
	}

	protected final void paint(Graphics g) {
		try {
			// The size is recorded here, so the browser opened by Card gets 0x0 if this canvas was
			// never painted.
			screenWidth = getWidth();
			screenHeight = getHeight();
			// draw a white background
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// create a splash logo image
			logo = Image.createImage("/logo.png");
			g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(128, 128, 128);
			g.drawString("VideoShow V1.0", getWidth() / 2, getHeight() / 2 - 40, Graphics.TOP | Graphics.HCENTER);
			g.drawString("www.maker.example", getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		} catch (IOException e) {
		}
	}

	protected final void pointerPressed(int x, int y) {
		showInstructions();
	}

	protected final void showNotify() {
		// move on automatically after five seconds
		timer.schedule(new SplashTimerTask(this), 5000);
	}

	private void showInstructions() {
		// Cancelling the timer stops a pending task from showing the form a second time after a
		// key press.
		timer.cancel();
		try {
			VideoShow.splashPlayer.stop();
			VideoShow.splashPlayer.close();
		} catch (Exception e) {
		}
		String fileAPIVersion = System.getProperty("microedition.io.file.FileConnection.version");
		String title = "Instruction:";
		String message = "Great, looks like your phone support JSR75(file access)! "
				+ "Please enable 'add and edit data' permission for this app! Download " + "free video pkg from "
				+ "http://www.videos.example to your sdcard via cable or " + "bluetooth and play the pkg from here. "
				+ "Up key: volume increase; Down key: volume decrease.";
		// With no FileConnection version reported, the form offers only Exit, because file
		// playback cannot work.
		if (fileAPIVersion == null) {
			title = "WARNING";
			message = "Sorry, looks like your phone does not support JSR75(file access)!";
		}
		Form infoForm = new Form(title);
		infoForm.append(message);
		infoForm.addCommand(exitCommand);
		if (fileAPIVersion != null) {
			infoForm.addCommand(cardCommand);
		}
		infoForm.setCommandListener(this);
		VideoShow.display.setCurrent(infoForm);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.cardCommand) {
			VideoBrowser browser = new VideoBrowser(screenWidth, screenHeight);
			VideoShow.display.setCurrent(browser);
		} else if (c == this.exitCommand) {
			// simply set the display to be null, and
			// Java app will be ended
			VideoShow.display = null;
			VideoShow.midlet.notifyDestroyed();
		}
	}

	static void showInstructionsFor(SplashCanvas splash) {
		splash.showInstructions();
	}
}
