import java.util.TimerTask;

public final class SplashTimerTask extends TimerTask {
	/**
	 * splash screen to move on from
	 */
	private SplashCanvas splash;

	public SplashTimerTask(SplashCanvas splash) {
		this.splash = splash;
	}

	public final void run() {
		SplashCanvas.showInstructionsFor(splash);
	}
}
