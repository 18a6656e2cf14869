import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host, in this JVM, and plays it with key events. */
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private GameHarness() {
	}

	/** Starts the MIDlet once and waits for the title. */
	public static MainGameCanvas start() {
		if (Midlet.gameScreen == null) {
			Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Midlet"});
		}
		waitFor(1);
		return Midlet.gameScreen;
	}

	/** Waits until the canvas shows that screen; fails after 20 seconds. */
	public static void waitFor(int screen) {
		long end = System.currentTimeMillis() + 20000;
		while (Midlet.gameScreen == null || MainGameCanvas.screenState != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen + " not reached, at " + MainGameCanvas.screenState);
			}
			sleep(20);
		}
	}

	public static void ticks(int n) {
		int end = MainGameCanvas.ticks + n;
		while (MainGameCanvas.ticks < end) {
			sleep(10);
		}
	}

	/** Presses and releases a key, giving the game two ticks to see it. */
	public static void press(int keyCode) {
		hold(keyCode, 1);
		ticks(1);
	}

	public static void hold(int keyCode, int n) {
		Midlet.gameScreen.keyPressed(keyCode);
		ticks(n);
		Midlet.gameScreen.keyReleased(keyCode);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
