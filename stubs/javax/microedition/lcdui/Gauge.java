/*
 * Stand-in for the phone's gauge: MicroEmulator 2.0.4's Alert.setIndicator refuses every gauge of
 * its own (it checks preferred size fields that its Gauge never sets to -1, "unlocked"), so an
 * alert can't show a level. This one, ahead of it on the classpath, keeps the value and draws a bar.
 */
package javax.microedition.lcdui;

public class Gauge extends Item {
	/**
	 * preferred size, read by Alert.setIndicator
	 */
	int prefWidth = -1, prefHeight = -1;

	private boolean interactive;

	private int maxValue, value;

	public Gauge(String label, boolean interactive, int maxValue, int initialValue) {
		super(label);
		this.interactive = interactive;
		this.maxValue = maxValue;
		this.value = initialValue;
	}

	public int getValue() {
		return value;
	}

	public boolean isInteractive() {
		return interactive;
	}

	boolean hasIndefiniteRange() {
		return maxValue < 0;
	}

	void updateIndefiniteFrame() {
	}

	int paint(Graphics g) {
		int width = owner.getWidth() - 4;
		g.drawRect(2, 2, width, 8);
		g.fillRect(2, 2, maxValue > 0 ? width * value / maxValue : 0, 8);
		return 12;
	}
}
