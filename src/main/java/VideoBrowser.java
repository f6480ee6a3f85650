import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoBrowser extends Canvas {
	/**
	 * volume level, kept for every player
	 */
	static int volume = 50;

	/**
	 * entries of the open package
	 */
	static VideoEntry[] entries;

	/**
	 * screen width
	 */
	private int screenWidth;

	/**
	 * screen height
	 */
	private int screenHeight;

	/**
	 * url of the folder listed, or null for the card's roots
	 */
	private String folder;

	/**
	 * url of the package listed, or null while a folder is listed
	 */
	private String packageUrl;

	/**
	 * names on the list
	 */
	private Vector items = new Vector();

	/**
	 * index of the selected name
	 */
	private int selected;

	public VideoBrowser(int screenWidth, int screenHeight) {
		setFullScreenMode(true);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// ".." from no folder lists the card's roots
		open("..");
	}

	protected final void paint(Graphics g) {
		g.setColor(0, 0, 128);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int lineHeight = g.getFont().getHeight();
		int top = Math.max(0, selected - screenHeight / lineHeight + 1);
		for (int i = top; i < items.size(); i++) {
			int y = (i - top) * lineHeight;
			if (i == selected) {
				g.setColor(255, 0, 0);
				g.fillRect(0, y, screenWidth, lineHeight);
			}
			g.setColor(255, 255, 255);
			g.drawString((String) items.elementAt(i), 0, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == UP && selected > 0) {
			selected--;
		} else if (action == DOWN && selected < items.size() - 1) {
			selected++;
		} else if (action == FIRE) {
			open((String) items.elementAt(selected));
		}
		repaint();
	}

	/**
	 * Opens the selected name: a root, folder or "..", a package, a package's entry or a video file.
	 * A failure shows an alert, and the list stays as it was.
	 */
	private void open(String name) {
		try {
			String lower = name.toLowerCase();
			if (packageUrl != null) {
				if (selected == 0) {
					showFolder(folder);
				} else {
					new PlayerCanvas(this, packageUrl, entries[selected - 1].title, selected - 1);
				}
			} else if (name.equals("..")) {
				// a root goes back to the list of roots
				showFolder(folder == null || folder.indexOf('/', 8) == folder.length() - 1 ? null
						: folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1));
			} else if (folder == null || name.endsWith("/")) {
				showFolder((folder == null ? "file:///" : folder) + name);
			} else if (lower.endsWith(".pkg")) {
				openPackage(folder + name);
			} else if (lower.endsWith(".3gp") || lower.endsWith(".mp4")) {
				VideoShow.display.setCurrent(new PlayerCanvas(this, folder + name, name, -1));
			}
		} catch (Throwable e) {
			VideoShow.display.setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR));
		}
	}

	private void showFolder(String url) throws IOException {
		Vector names = new Vector();
		Enumeration list;
		FileConnection connection = null;
		if (url == null) {
			list = FileSystemRegistry.listRoots();
		} else {
			names.addElement("..");
			connection = (FileConnection) Connector.open(url, Connector.READ);
			list = connection.list();
		}
		while (list.hasMoreElements()) {
			names.addElement(list.nextElement());
		}
		if (connection != null) {
			connection.close();
		}
		show(url, null, names);
	}

	/**
	 * Reads a package's entries, in the format DataOutputStream writes: the number of entries;
	 * for each its title, description, duration, fileSize and thumbnail; then the videos' bytes.
	 */
	private void openPackage(String url) throws IOException {
		FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
		try {
			DataInputStream in = connection.openDataInputStream();
			// the strings are written again to count the header's bytes
			DataOutputStream strings = new DataOutputStream(new ByteArrayOutputStream());
			Vector read = new Vector();
			Vector titles = new Vector();
			titles.addElement("..");
			long headerSize = 4, videoSize = 0;
			for (int i = in.readInt(); i > 0; i--) {
				VideoEntry entry = new VideoEntry();
				entry.title = in.readUTF();
				entry.description = in.readUTF();
				strings.writeUTF(entry.title);
				strings.writeUTF(entry.description);
				entry.duration = in.readLong();
				entry.fileSize = in.readInt();
				byte[] thumbnail = new byte[in.readInt()];
				in.readFully(thumbnail);
				if (thumbnail.length > 0) {
					entry.thumbnail = Image.createImage(thumbnail, 0, thumbnail.length);
				}
				headerSize += 16 + thumbnail.length;
				entry.offset = (int) videoSize;
				videoSize += entry.fileSize;
				read.addElement(entry);
				titles.addElement(entry.title);
			}
			in.close();
			long start = connection.fileSize() - videoSize;
			if (start < headerSize + strings.size()) {
				throw new IOException("Not a whole video package: " + url);
			}
			entries = new VideoEntry[read.size()];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = (VideoEntry) read.elementAt(i);
				entries[i].offset += start;
			}
			show(folder, url, titles);
		} finally {
			connection.close();
		}
	}

	private void show(String folder, String packageUrl, Vector items) {
		this.folder = folder;
		this.packageUrl = packageUrl;
		this.items = items;
		selected = 0;
		repaint();
	}
}
