/*
 * Copies one package entry's video bytes into the canvas's own file on a thread of its own, then
 * has PlayerCanvas build a player on that file. The streams, buffer and copy position are handed
 * to the canvas through PlayerCanvas's static setters as they are made, so the canvas holds them
 * while the copy runs. The file is emptied first, the input is skipped to the entry's offset, and
 * exactly fileSize bytes are copied in buffer-sized chunks. Any failure is logged on the canvas,
 * and then no player is made.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PlaybackLoader implements Runnable {
	/**
	 * canvas whose entry is copied into its file
	 */
	private PlayerCanvas canvas;

	public PlaybackLoader(PlayerCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Copies the entry's bytes out of the package into the canvas's file, then starts the player on
	 * it.
	 */
	public final void run() {
		try {
			FileConnection file = PlayerCanvas.getFileConnection(canvas);
			file.truncate(0);
			DataOutputStream output = PlayerCanvas.setOutput(canvas, file.openDataOutputStream());
			FileConnection source = (FileConnection) Connector.open(PlayerCanvas.getMediaLocator(canvas), Connector.READ);
			DataInputStream input = PlayerCanvas.setInput(canvas, source.openDataInputStream());
			// Closing the connection leaves the stream already opened from it readable until that
			// stream is closed.
			source.close();
			int offset = PlayerCanvas.getEntry(canvas).offset;
			// DataInputStream.skipBytes stops short only at end of stream, so a short count means
			// the package ends before the entry.
			if (input.skipBytes(offset) != offset) {
				throw new EOFException("package cut short");
			}
			int fileSize = PlayerCanvas.getFileSize(canvas);
			// A fileSize of 0 makes an empty buffer, and the loop below never runs.
			byte[] buffer = PlayerCanvas.setBuffer(canvas, new byte[Math.min(fileSize, PlayerCanvas.getBufferSize())]);
			for (int position = PlayerCanvas.setPosition(canvas, 0); position < fileSize;) {
				// No more than the bytes still owed are read, so the next entry's bytes never
				// reach the file.
				int count = input.read(buffer, 0, Math.min(buffer.length, fileSize - position));
				if (count < 0) {
					throw new EOFException("package cut short");
				}
				output.write(buffer, 0, count);
				position = PlayerCanvas.setPosition(canvas, position + count);
			}
			input.close();
			output.close();
			// Both streams are closed first, so the player sees the whole file.
			PlayerCanvas.createFilePlayerFor(canvas);
		} catch (Exception e) {
			canvas.log("PlaybackLoader: " + e.toString());
		}
	}
}
