/*
 * Shows one video on a full-screen canvas, with a row of four on-screen buttons: back, pause/play,
 * stop and forward. It works in two modes chosen by index: index -1 streams mediaLocator directly,
 * and any other index plays VideoBrowser.entries[index] through a hidden local file next to the
 * locator. In file mode, loadEntry either starts a PlaybackLoader thread while needsPrepare is
 * true or builds the file player at once. Key presses move the static selectedButton and change
 * the shared VideoBrowser.volume, and handleButton acts on the selection. The static accessors at
 * the end expose the private fields and createFilePlayer to other classes in the package.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class PlayerCanvas extends Canvas implements CommandListener, PlayerListener {
	/**
	 * pause image
	 */
	private Image pauseImage = null;

	/**
	 * play image
	 */
	private Image playImage = null;

	/**
	 * stop image
	 */
	private Image stopImage = null;

	/**
	 * forward image
	 */
	private Image forwardImage = null;

	/**
	 * backward image
	 */
	private Image backwardImage = null;

	/**
	 * button images
	 */
	private Image[] buttonImages;

	/**
	 * start X of buttons
	 */
	private int[] buttonXs;

	/**
	 * is playback paused
	 */
	private boolean paused = false;

	/**
	 * index of the selected button
	 */
	private static int selectedButton = 1;

	/**
	 * video title
	 */
	private String title;

	/**
	 * video buffer data
	 */
	private byte[] buffer;

	/**
	 * javax.microedition.media player object
	 */
	private Player player;

	/**
	 * screen to return to
	 */
	private Displayable returnScreen;

	/**
	 * video control
	 */
	private VideoControl videoControl;

	/**
	 * string buffer for debug messages
	 */
	private StringBuffer log = new StringBuffer();

	/**
	 * debug form
	 */
	private Form infoForm;

	/**
	 * VolumeControl instance
	 */
	private static VolumeControl volumeControl = null;

	/**
	 * index
	 */
	private int index;

	/**
	 * InputStream
	 */
	private DataInputStream input = null;

	/**
	 * stream url
	 */
	private String mediaLocator;

	/**
	 * byte buffer size
	 */
	private static int bufferSize = 48 * 1024;

	/**
	 * VideoEntry instance
	 */
	private VideoEntry entry;

	/**
	 * video duration
	 */
	private long duration;

	/**
	 * file size
	 */
	private int fileSize;

	/**
	 * detail description
	 */
	private String description = "";

	/**
	 * thumbnail images for display
	 */
	private Image thumbnail = null;

	/**
	 * does need to prepare the file player
	 */
	private boolean needsPrepare = true;

	/**
	 * file url
	 */
	private String fileUrl = "file:///E:/h.3gp";

	/**
	 * javax.microedition.io.file.FileConnection instance
	 */
	private FileConnection fileConnection;

	/**
	 * downloaded bytes
	 */
	private int position;

	/**
	 * OK command
	 */
	private Command okCommand = new Command("OK", Command.OK, 3);

	/**
	 * OutputStream to write to file
	 */
	private DataOutputStream output;
	
	/**
	 * Returns from the constructor early, with the info form shown, when the file cannot be
	 * written; in that case no player or entry is loaded.
	 */
	public PlayerCanvas(Displayable returnScreen, String mediaLocator, String desc, int index) {
		setFullScreenMode(true);
		this.returnScreen = returnScreen;
		this.title = desc;
		this.index = index;
		this.mediaLocator = mediaLocator;
		int pos = mediaLocator.indexOf("/", 9);
		fileUrl = mediaLocator.substring(0, pos + 1) + "o.3gp";
		needsPrepare = true;
		infoForm = new Form("INFO");

		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		try {
			pauseImage = Image.createImage("/pause.png");
			playImage = Image.createImage("/play.png");
			stopImage = Image.createImage("/stop.png");
			forwardImage = Image.createImage("/forward.png");
			backwardImage = Image.createImage("/backward.png");
		} catch (IOException ioe) {
		}
		// The play image sits at index 4, outside the four drawn slots, so paint can swap it in
		// for pause. A missing resource leaves its slot null, because the IOException above is
		// ignored.
		buttonImages = new Image[] { this.backwardImage, pauseImage, stopImage, forwardImage, playImage };
		buttonXs = new int[4];
		// Centres four 14-pixel buttons, spaced 16 pixels apart through the shift. On a 176-pixel
		// screen startX is 60, giving x values 60, 76, 92 and 108.
		int startX = (getWidth() - 14 * 4) / 2;
		for (int i = 0; i < 4; i++) {
			// get x for each button
			buttonXs[i] = startX + (i << 4);
		}

		try {
			System.gc();
			Runtime.getRuntime().gc();
			// bufferSize is static, so every new canvas resets it to a quarter of the free memory
			// measured just after collection.
			bufferSize = (int) Runtime.getRuntime().freeMemory() / 4;
			if (index == -1) {
				player = Manager.createPlayer(mediaLocator);
				player.addPlayerListener(this);
				player.realize();
				player.prefetch();
				startPlayback();
			} else {
				// The file is opened read/write and created hidden if absent, so it stays open
				// across entries until closeFile runs on stop or OK.
				fileConnection = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
				if (!fileConnection.exists()) {
					fileConnection.create();
					fileConnection.setHidden(true);
				}

				if (!fileConnection.canWrite()) {
					infoForm.append("You need to enable 'add and edit data' permission for this app!");
					VideoShow.display.setCurrent(infoForm);
					return;
				}
				loadEntry();
			}
		} catch (SecurityException se) {
			log(se.toString());
			infoForm.append(se.toString() + ". You need to enable 'add and edit data' permission for this app!");
			VideoShow.display.setCurrent(infoForm);
		} catch (Exception error) {
			log(error.toString());
			infoForm.append(error.toString() + ". You need to enable 'add and edit data' permission for this app!");
			VideoShow.display.setCurrent(infoForm);
		}

	}

	/**
	 * Builds a player on the local file, starts it and brings this canvas to the front. Errors and
	 * OutOfMemoryError only go to the log, leaving player as it was.
	 */
	private void createFilePlayer() {
		try {
			player = Manager.createPlayer(fileUrl);
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			startPlayback();
			VideoShow.display.setCurrent(this);
		} catch (Exception ex) {
			log("createPlayer: " + ex.toString());
		} catch (OutOfMemoryError ex) {
			log("createPlayer: " + ex.toString());
		}
	}

	/**
	 * Stops any current player first, which frees memory before the next entry is prepared, then
	 * copies the entry's fields that paint and the loader read.
	 */
	private void loadEntry() {
		try {
			// On the first load player is still null, and stopPlayer swallows the resulting
			// exception.
			stopPlayer();
			System.gc();
			Runtime.getRuntime().gc();
			entry = VideoBrowser.entries[index];
			title = entry.title;
			duration = entry.duration;
			fileSize = entry.fileSize;
			description = entry.description;
			thumbnail = entry.thumbnail;
			log(title + " " + " " + duration + " " + fileSize);
			if (needsPrepare) {
				Form form = new Form("INFO");
				form.deleteAll();
				form.append("Prepare, please wait... \n");
				// The wait form is shown only for entries over 500 KiB. Smaller entries prepare in
				// the background with the current screen left as it is.
				if (fileSize > 500 * 1024) {
					VideoShow.display.setCurrent(form);
				}
				new Thread(new PlaybackLoader(this)).start();
			} else {
				createFilePlayer();
			}
		} catch (Exception ex) {
			log("createPlayer: " + ex.toString());
		} catch (OutOfMemoryError ex) {
			log("createPlayer: " + ex.toString());
		}
	}

	/**
	 * Collects every message for the info form shown by showLog, and also echoes it to standard
	 * output.
	 */
	public final void log(String message) {
		log.append(message + "\n");
		System.out.println(message);
	}

	protected final void paint(Graphics g) {
		g.setColor(0, 0, 128);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (thumbnail != null) {
			// The thumbnail stays visible behind the video window, which startPlayback draws over
			// it using direct video.
			g.drawImage(thumbnail, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		g.setColor(255, 0, 0);
		g.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(description, 0, 12, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 4; i++) {
			int imgNum = i;
			if (i == 1 && paused) {
				// show the play image while paused
				imgNum = 4;
			}
			// draw buttons
			g.drawImage(buttonImages[imgNum], buttonXs[i] + 4, getHeight() - 2,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.setColor(255, 0, 0);
		// Outlines the selected button with a 10x10 box one pixel left of its slot, drawn just
		// above the bottom edge.
		g.drawRect(buttonXs[selectedButton] - 1, getHeight() - 10, 10, 10);
	}

	/**
	 * Starts playback, then applies the shared volume and fits the video to the screen. On any
	 * failure it shows an error alert instead of the canvas.
	 */
	private void startPlayback() {
		try {
			player.start();
			videoControl = (VideoControl) player.getControl("VideoControl");
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(VideoBrowser.volume);
			}
			if (videoControl != null) {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				int width = getWidth();
				// Scales the height to the full screen width while keeping the source aspect
				// ratio. A 176x144 source on a 240-pixel screen gives 240*144/176 = 196.
				int height = width * videoControl.getSourceHeight() / videoControl.getSourceWidth();
				videoControl.setDisplaySize(width, height);
				videoControl.setDisplayLocation((getWidth() - videoControl.getDisplayWidth()) / 2,
						(getHeight() - videoControl.getDisplayHeight()) / 2);
				videoControl.setVisible(true);
			}
			repaint();
		} catch (Exception e) {
			Alert alert = new Alert("Error", e.getMessage(), null, AlertType.ERROR);
			VideoShow.display.setCurrent(alert);
			e.printStackTrace();
		}
	}

	/**
	 * Only end of media is handled. It clears needsPrepare so that the next play reuses the
	 * already prepared file, and it shows the play image.
	 */
	public final void playerUpdate(Player p, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			needsPrepare = false;
			stopPlayer();
			paused = true;
			repaint();
		}
	}

	/**
	 * Stops, deallocates and closes the player, then nulls it so that handleButton knows to
	 * rebuild one. Any exception, including a null player, ends the sequence silently.
	 */
	private void stopPlayer() {
		try {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
			System.gc();
			Runtime.getRuntime().gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Closes the local file of file mode when the canvas is left.
	 */
	private void closeFile() {
		try {
			if (fileConnection != null) {
				fileConnection.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Acts on the highlighted button: 0 seeks back or goes to the previous entry, 1 toggles pause,
	 * 2 leaves, and 3 seeks forward or goes to the next entry.
	 */
	private void handleButton() {
		switch (selectedButton) {
		case 0:
			doBackward();
			break;
		case 1:
			if (!paused) {
				paused = true;
				try {
					player.stop();
				} catch (Exception mediaException) {
				}
			} else {
				paused = false;
				try {
					// A null player means it was released at end of media. Streams are rebuilt
					// from the locator, and file mode reloads the entry, which reaches
					// createFilePlayer when needsPrepare is false.
					if (player != null) {
						player.start();
					} else {
						if (index == -1) {
							player = Manager.createPlayer(mediaLocator);
							player.addPlayerListener(this);
							player.realize();
							player.prefetch();
							startPlayback();
						} else {
							loadEntry();
						}
					}
				} catch (Exception mediaException) {
				}
			}
			repaint();
			break;
		case 2:
			stopPlayer();
			closeFile();
			VideoShow.display.setCurrent(returnScreen);
			break;
		case 3:
			doForward();
			break;
		}
	}

	private void showLog() {
		infoForm.deleteAll();
		infoForm.append(log.toString());
		VideoShow.display.setCurrent(infoForm);
	}

	protected final void keyPressed(int keyCode) {
		// Picks a key map from the platform property string. Any platform matching neither prefix
		// gets an alert naming it, and no key does anything there.
		String platform = System.getProperty("microedition.platform");
		// Nokia
		if (platform.startsWith("Nokia")) {
			switch (keyCode) {
			case -1:// up
			case KEY_NUM2:
				// Volume moves in steps of 10, clamped to 0..100, so 95 goes to 100. The value is
				// stored in VideoBrowser and so carries over to later players.
				VideoBrowser.volume += 10;
				if (VideoBrowser.volume > 100) {
					VideoBrowser.volume = 100;
				}
				if (volumeControl != null) {
					volumeControl.setLevel(VideoBrowser.volume);
				}
				Alert alert = new Alert("Info", "Volume: " + VideoBrowser.volume, null, AlertType.INFO);
				alert.setTimeout(2000);
				alert.setIndicator(new Gauge(null, false, 100, VideoBrowser.volume));
				VideoShow.display.setCurrent(alert);
				break;
			case -2:// down
			case KEY_NUM8:
				VideoBrowser.volume -= 10;
				if (VideoBrowser.volume < 0) {
					VideoBrowser.volume = 0;
				}
				if (volumeControl != null) {
					volumeControl.setLevel(VideoBrowser.volume);
				}
				Alert alert2 = new Alert("Info", "Volume: " + VideoBrowser.volume, null, AlertType.INFO);
				alert2.setTimeout(2000);
				alert2.setIndicator(new Gauge(null, false, 100, VideoBrowser.volume));
				VideoShow.display.setCurrent(alert2);

				break;
			case -3:// left
			case KEY_NUM4:
				// Selection wraps around the four buttons, so left from 0 goes to 3 and right from
				// 3 goes to 0.
				selectedButton--;
				if (selectedButton < 0) {
					selectedButton = 3;
				}
				repaint();
				break;
			case -4:// right
			case KEY_NUM6:
				selectedButton++;
				if (selectedButton > 3) {
					selectedButton = 0;
				}
				repaint();
				break;
			case -5:// Fire
				handleButton();
				break;
			case KEY_POUND:
				showLog();
				break;
			default:
				break;
			}
		}
		// platforms reporting "j2me"
		else if (platform.startsWith("j2me")) {
			switch (keyCode) {
			case -1:
			case KEY_NUM2:
				// In this branch the volume changes by 20 directly on the control, without
				// touching VideoBrowser.volume.
				if (volumeControl != null) {
					volumeControl.setLevel(volumeControl.getLevel() + 20);
				}
				break;
			case -6:
			case KEY_NUM8:
				if (volumeControl != null) {
					volumeControl.setLevel(volumeControl.getLevel() - 20);
				}
				break;
			case -2:
			case KEY_NUM4:
				selectedButton--;
				if (selectedButton < 0) {
					selectedButton = 3;
				}
				repaint();
				break;
			// Here -5 moves the selection right, and -20 activates the selected button.
			case -5:
			case KEY_NUM6:
				selectedButton++;
				if (selectedButton > 3) {
					selectedButton = 0;
				}
				repaint();
				break;
			case -20:
				handleButton();
				break;
			case KEY_POUND:
				showLog();
				break;
			default:
				break;
			}
		} else {
			Alert alert = new Alert("INFO", "Need to handle: " + platform, null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			VideoShow.display.setCurrent(alert);
		}
	}

	/**
	 * In file mode it steps to the previous entry, staying at 0, and forces a fresh prepare. In
	 * stream mode it seeks back 2,000,000 microseconds, that is 2 seconds.
	 */
	private void doBackward() {
		try {
			if (this.index != -1) {
				if (this.index >= 1) {
					this.index--;
				}
				this.needsPrepare = true;
				this.paused = false;
				loadEntry();
			} else {
				log("old: " + player.getMediaTime());
				player.stop();
				player.setMediaTime(player.getMediaTime() - 2000 * 1000);
				player.start();
				log("new: " + player.getMediaTime());
			}
		} catch (Exception e) {
			log("doBackward: " + e.toString());
			try {
				player.start();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * The mirror of doBackward: it seeks 2 seconds ahead in stream mode, or moves to the next
	 * entry, stopping at the last one.
	 */
	private void doForward() {
		try {
			if (this.index == -1) {
				log("old: " + player.getMediaTime());
				player.stop();
				long newPos = player.getMediaTime() + 2000 * 1000;
				log("new: " + newPos + " " + player.getDuration());
				player.setMediaTime(newPos);
				player.start();
				log("new: " + player.getMediaTime());
			} else {
				if (this.index < (VideoBrowser.entries.length - 1)) {
					this.index++;
				}
				this.needsPrepare = true;
				this.paused = false;
				loadEntry();
			}
		} catch (Exception e) {
			log("doForward: " + e.toString());
			try {
				player.start();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * OK on the info form ends playback, releases the file and returns to the calling screen.
	 */
	public final void commandAction(Command comm, Displayable disp) {
		// OK command
		if (comm == this.okCommand) {
			stopPlayer();
			closeFile();
			VideoShow.display.setCurrent(this.returnScreen);
		}
	}

	/**
	 * The setters return the value they assign, like a plain assignment expression.
	 */
	static DataOutputStream setOutput(PlayerCanvas canvas, DataOutputStream stream) {
		return canvas.output = stream;
	}

	static FileConnection getFileConnection(PlayerCanvas canvas) {
		return canvas.fileConnection;
	}

	static int setPosition(PlayerCanvas canvas, int value) {
		return canvas.position = value;
	}

	static int getFileSize(PlayerCanvas canvas) {
		return canvas.fileSize;
	}

	static int getBufferSize() {
		return bufferSize;
	}

	static DataInputStream setInput(PlayerCanvas canvas, DataInputStream stream) {
		return canvas.input = stream;
	}

	static long getDuration(PlayerCanvas canvas) {
		return canvas.duration;
	}

	static DataInputStream getInput(PlayerCanvas canvas) {
		return canvas.input;
	}

	static byte[] setBuffer(PlayerCanvas canvas, byte[] data) {
		return canvas.buffer = data;
	}

	static int getPosition(PlayerCanvas canvas) {
		return canvas.position;
	}

	static byte[] getBuffer(PlayerCanvas canvas) {
		return canvas.buffer;
	}

	static DataOutputStream getOutput(PlayerCanvas canvas) {
		return canvas.output;
	}

	static String getMediaLocator(PlayerCanvas canvas) {
		return canvas.mediaLocator;
	}

	static VideoEntry getEntry(PlayerCanvas canvas) {
		return canvas.entry;
	}

	/**
	 * Lets other classes start file playback once the local file is ready, since createFilePlayer
	 * is private.
	 */
	static void createFilePlayerFor(PlayerCanvas canvas) {
		canvas.createFilePlayer();
	}
}
