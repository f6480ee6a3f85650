/*
 * Stand-in for the phone's media player: it goes through the Player states and keeps the media
 * time on the clock, at a nominal 64 kbit/s (125 microseconds a byte), but renders nothing and
 * plays no sound. It is its own video control (a 176x144 source) and, for media with a sound
 * track, its own volume control.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class StandInPlayer implements Player, VideoControl, VolumeControl, Runnable {
	private final String type;

	private final long duration;

	private final boolean sound;

	private final Vector listeners = new Vector();

	private int state = UNREALIZED;

	/**
	 * media time when last started or set, and the clock at that moment
	 */
	private long baseTime, baseClock;

	private int level = 100, displayWidth = 176, displayHeight = 144, displayX, displayY;

	private boolean muted, visible;

	StandInPlayer(String type, long length, boolean sound) {
		this.type = type;
		this.duration = length * 125;
		this.sound = sound;
	}

	public synchronized void realize() {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() {
		prefetch();
		if (state != STARTED) {
			baseClock = System.currentTimeMillis();
			state = STARTED;
			new Thread(this).start();
		}
	}

	public synchronized void stop() {
		checkOpen();
		if (state == STARTED) {
			baseTime = getMediaTime();
			state = PREFETCHED;
			notifyAll();
		}
	}

	public synchronized void deallocate() {
		checkOpen();
		stop();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		state = CLOSED;
		notifyAll();
	}

	/**
	 * Waits while started until the media time reaches the end, then stops and tells the
	 * listeners.
	 */
	public void run() {
		synchronized (this) {
			long left;
			while (state == STARTED && (left = (duration - getMediaTime()) / 1000) > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					return;
				}
			}
			if (state != STARTED) {
				return;
			}
			baseTime = duration;
			state = PREFETCHED;
		}
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(duration));
		}
	}

	public synchronized long setMediaTime(long time) {
		checkOpen();
		baseTime = Math.max(0, Math.min(time, duration));
		baseClock = System.currentTimeMillis();
		notifyAll();
		return baseTime;
	}

	public synchronized long getMediaTime() {
		long time = baseTime;
		if (state == STARTED) {
			time += (System.currentTimeMillis() - baseClock) * 1000;
		}
		return Math.min(time, duration);
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String name) {
		return name.endsWith("VideoControl") || sound && name.endsWith("VolumeControl") ? this : null;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public int getSourceWidth() {
		return 176;
	}

	public int getSourceHeight() {
		return 144;
	}

	public void setDisplaySize(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}

	public void setDisplayLocation(int x, int y) {
		displayX = x;
		displayY = y;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int setLevel(int level) {
		return this.level = Math.max(0, Math.min(level, 100));
	}

	public int getLevel() {
		return level;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}
}
