import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host, in this JVM, and plays it with key events. */
public final class GameHarness {
	/**
	 * Negative codes for the arrows, fire and soft keys. Digit keys are passed as characters, such
	 * as '9'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private GameHarness() {
	}

	/** Starts the MIDlet once and waits for the title. */
	public static MainGameCanvas start() {
		// The game is static and outlives each test class, so the MIDlet is started only once per
		// JVM.
		if (Midlet.gameScreen == null) {
			Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Midlet"});
		}
		waitFor(1);
		return Midlet.gameScreen;
	}

	/** From the title: New game, then confirms the opening talk until the party walks in world 0. */
	public static void newGame() {
		// When the title is not showing, screen 13 is prepared and the title (1) awaited.
		if (MainGameCanvas.screenState != 1) {
			MainGameCanvas.prepareScreen(13);
			waitFor(1);
		}
		// Index 0 on the title is New game.
		MainGameCanvas.titleMode = MainGameCanvas.titleIndex = 0;
		press(FIRE);
		for (int i = 0; i < 50 && MainGameCanvas.screenState != 10; i++) {
			press(FIRE);
		}
		waitFor(10);
	}

	/** The party leader on the map. */
	public static Actor leader() {
		return ActorRegistry.frameSprites[BattleManager.turnOrder[0]];
	}

	/** Puts the leader on tile (col, row), standing and facing dir (0 up, 1 down, 2 left, 3 right). */
	public static void place(int col, int row, int dir) {
		// Tile to pixels: x = col x 24 + 12, y = row x 24 + 20. One tick lets the game take the
		// new place.
		leader().setPosition(col * 24 + 12, row * 24 + 20, (byte) dir);
		ticks(1);
	}

	/** From world 0 through its door into world 1, its first-entry cutscene marked seen. */
	public static void toWorldOne() {
		// Marks the cutscene seen so that it does not place the party itself.
		MainGameCanvas.storyFlags[4] = 1;
		place(7, 14, 1);
		for (int i = 0; i < 30 && MainGameCanvas.screenState == 10; i++) {
			hold(DOWN, 1);
		}
		waitFor(10);
	}

	/** Walks the leader from the tile above into world 1's roaming monster at (15, 4): a random encounter. */
	public static void meetTheMonster() {
		place(15, 2, 1);
		for (int i = 0; i < 30 && MainGameCanvas.screenState == 10; i++) {
			hold(DOWN, 1);
		}
		waitFor(12);
	}

	/** Talks to world 1's guard at (13, 10): his script starts the scripted battle. */
	public static void challengeTheGuard() {
		place(12, 10, 3);
		press(FIRE);
		ticks(4);
		press(FIRE);
		waitFor(12);
	}

	/** In a battle, waits until the player's gauge is full, which opens the command ring. */
	public static void waitForTheRing() {
		// At most 300 ticks; the extra tick lets the ring open.
		for (int i = 0; i < 300 && BattleScreen.actionGauges[0] < BattleScreen.actionGauges[1]; i++) {
			ticks(1);
		}
		ticks(1);
	}

	/** Waits until the canvas shows that screen; fails after 20 seconds. */
	public static void waitFor(int screen) {
		// Twenty-second deadline, polled every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (Midlet.gameScreen == null || MainGameCanvas.screenState != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen + " not reached, at " + MainGameCanvas.screenState);
			}
			sleep(20);
		}
	}

	public static void ticks(int n) {
		// Counts the game's own frame counter. Unlike waitFor, there is no deadline.
		int end = MainGameCanvas.ticks + n;
		while (MainGameCanvas.ticks < end) {
			sleep(10);
		}
	}

	/** Presses and releases a key, giving the game two ticks to see it. */
	public static void press(int keyCode) {
		// One tick held, one tick released.
		hold(keyCode, 1);
		ticks(1);
	}

	/** Presses the keys one after the other. */
	public static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++) {
			press(codes[i]);
		}
	}

	/** Closes a toast or dialog: it takes a confirm only once its opening animation (4 frames) is over. */
	public static void closePopup() {
		// Five ticks outlast the four opening frames.
		ticks(5);
		press(FIRE);
	}

	public static void hold(int keyCode, int n) {
		// The key events are sent from the test thread straight to the canvas.
		Midlet.gameScreen.keyPressed(keyCode);
		ticks(n);
		Midlet.gameScreen.keyReleased(keyCode);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so that callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
