/*
 * Stand-in for the phone's media player: MicroEmulator's Manager gives no player for a locator.
 * This one, ahead of it on the classpath, reads the media and hands it to StandInPlayer, which
 * renders nothing and plays no sound, with whether the media holds a sound track.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
		try {
			return createPlayer(connection.openInputStream(), null);
		} finally {
			connection.close();
		}
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		long length = 0;
		byte[] chunk = new byte[4096];
		int tag = 0;
		boolean sound = false;
		try {
			for (int n; (n = stream.read(chunk)) > 0;) {
				length += n;
				// a sound track's handler in the media names the type "soun"
				for (int i = 0; i < n; i++) {
					tag = tag << 8 | chunk[i] & 0xff;
					sound |= tag == 0x736f756e;
				}
			}
		} finally {
			stream.close();
		}
		return new StandInPlayer(type, length, sound);
	}
}
