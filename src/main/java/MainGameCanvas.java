/*
 * Runs the game on its own thread: each pass moves key bits latched by the UI callbacks into
 * per-tick state, runs update for the current screenState, repaints synchronously and then sleeps
 * to fill about 66 ms. Screen switches go through setScreen, which resets per-screen state and
 * clears input, or through prepareScreen, which applies at the start of the next tick. Walking
 * moves the leader actor and the camera and opens talk. Script popups set static fields that
 * updateScript reads for input and paintScriptLayer draws, and a confirm resumes the script. A
 * save is one record per record store, written and read field by field in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and its thread: one tick updates the current screen, then paints it.
 * Screens (screenState): 0 boot, 1 title, 7 loading a world or starting a scripted battle,
 * 9 script, 10 walking, 11 PlayerStats menu, 12 battle, 13 game over / quit to the title,
 * 14 battle over, 15 shop buy/sell choice, 18 script with the map hidden.
 */
public class MainGameCanvas extends Canvas implements Runnable {
	// Key bits: digit k is bit k; LEFT 0x1000, RIGHT 0x2000, UP 0x4000, DOWN 0x8000, FIRE 0x10000,
	// left soft key 0x20000, right soft key 0x40000.
	private static int latchedBits, latchedRepeats, pressedBits, repeatBits, heldBits;

	/**
	 * Read by update and paint every tick. It is normally changed through setScreen so that its
	 * side effects run; the shop confirm and the battle-over case are where other paths matter.
	 */
	public static int screenState = 0;
	/**
	 * -1 means no deferred switch is pending; any other value is applied by update before the
	 * screen switch runs.
	 */
	private static int nextScreen = -1;
	/**
	 * Counts loop passes; showPopup and dialogReady compare against it to time the popup delay.
	 */
	public static int ticks = 0;

	public BattleScreen battleScreen;

	// Map, flight and encounters.
	public static boolean flying, encounterPending, scriptedBattle;
	/**
	 * World number: the first byte of a save, the index into saveInfo, and the music id less one
	 * when the world loads.
	 */
	public static int saveSlot = 0;
	/**
	 * Set after load step 4. Load step 0 and quitWorld read it to know whether ActorRegistry still
	 * holds a world to free.
	 */
	private static boolean worldLoaded;
	/**
	 * Reset to 0 by setScreen(7) and advanced once per tick by updateLoading.
	 */
	private static int loadStep;
	private static String loadTip = "";
	private static String nameTag;
	/**
	 * Set to 30 by showActorName and counted down at the top of update, so the tag shows for about
	 * two seconds at 66 ms per tick.
	 */
	private static int nameTagTicks;

	// Script bridge.
	public static boolean resumeOnClose;
	/**
	 * listCursor is the highlighted choice row. A nonzero pendingAction is a PlayerStats mode that
	 * updateWalk starts once, after the script has run.
	 */
	public static int listCursor, pendingAction;
	/**
	 * -1 when no item is waiting. applyActorTarget sets it on a purchase touch, and updateWalk
	 * starts the trigger script and resets it.
	 */
	public static int stallItem = -1;
	public static Image slideImage;
	/**
	 * slideDelay counts ticks before the slide starts to scroll. slideOffset then grows 2 px per
	 * tick.
	 */
	public static int slideOffset, slideDelay = 50;
	public static boolean slideFinished;
	private static String[] talkLines, choices;
	private static String talkName;
	private static Image picture;
	/**
	 * iconId -1 means no icon. overlayColor 0 means no tint, which is why showOverlay forces the
	 * low bit on.
	 */
	private static int talkPage, flashTicks, flashColor, overlayColor, iconCount, iconId = -1;

	// Menus and shop.
	// The shop's buy/sell choice (text ids). PlayerStats takes keyCodes[selectedIndex] == 54 as "buying" in
	// every menu and resets selectedIndex to 0, so the choice is there only from screen 15 until walking resumes.
	private static final int[] shopChoice = {54, 53}, noChoice = {0, 0};
	/**
	 * Two text ids for the screen-15 entries. The array is replaced, never written, so shopChoice
	 * and noChoice keep their values.
	 */
	public static int[] keyCodes = noChoice;
	public static int selectedIndex;
	public static boolean showEffects;
	public static String[] textLines;
	public static int textScrollCount;

	// Game state that goes into a save; startingNewGame and loadingGame are set only while a game
	// is set up, and are not saved.
	public static boolean startingNewGame, loadingGame, autoSkillUsed;
	/**
	 * One byte per story flag, ids 0 to 99. setFlag, clearFlag and isFlagSet index it without a
	 * range check.
	 */
	public static byte[] storyFlags = new byte[100];
	/**
	 * Bit sets of 64 ids per long. The entry helpers mask the id to 0..255, so they touch only
	 * words 0 to 3 of flagsA and flagsB.
	 */
	public static long[] flagsA = new long[20], flagsB = new long[20], flagsC = new long[20];
	public static long flagsD;
	/**
	 * Indexed by world number: {x, y, level, money, list row or -1}.
	 */
	public static int[][] saveInfo = new int[8][5];
	/**
	 * List row to world number. Only rows below saveCount() are meaningful.
	 */
	public static int[] saveSlots = new int[8];
	/**
	 * List row to record store name. Rows are filled without gaps, so the first null ends the
	 * list.
	 */
	private static String[] saveStores = new String[8];
	private static int dialogTick;
	/**
	 * popupOpen marks a reward popup from showPopup. visualOpen marks a picture, icon, flash,
	 * overlay or animation that waits for a confirm.
	 */
	private static boolean popupOpen, visualOpen;

	// Billing: the stand-in in stubs/ answers.
	public static boolean smsEnabled = true, hintEnabled = true, canContinue = true;

	// Title.
	private static final String[] titleEntries = {"新游戏", "继续游戏", "帮助", "关于", "退出"};
	/**
	 * titleMode 0 is the menu, 1 a scrolling text and 2 the save list. listOffset serves both the
	 * text scroll and the save cursor.
	 */
	static int titleIndex, titleMode, listOffset;

	public MainGameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * The loop lasts while Midlet.gameScreen is this canvas; pointing it elsewhere ends the thread
	 * after the current tick.
	 */
	public void run() {
		while (Midlet.gameScreen == this) {
			long start = System.currentTimeMillis();
			// The key callbacks write the latched fields on the UI thread. Merging them here under
			// the class lock gives each press to exactly one update.
			synchronized (MainGameCanvas.class) {
				pressedBits |= latchedBits;
				repeatBits |= latchedRepeats;
				latchedBits = latchedRepeats = 0;
			}
			try {
				// An exception in update is printed, and the loop goes on to paint and to the next
				// tick.
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			// Waits for paint to finish, so paint sees this tick's state before the pressed bits
			// are dropped below.
			serviceRepaints();
			// Presses that update did not consume are dropped rather than carried into the next
			// tick.
			pressedBits = repeatBits = 0;
			ticks++;
			// For example, update plus paint taking 50 ms leaves a 16 ms sleep. Taking 70 ms would
			// give -4, so the floor of 5 ms still yields to other threads.
			long wait = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Maps a key code to its bit: '0'..'9' (48..57) give bits 0..9, so '5' gives 0x20; '*' and '#'
	 * give 0x400 and 0x800; -6 and -7 give the soft keys; any other code goes through
	 * getGameAction. A code with no game action, or one that throws, gives 0.
	 */
	private static int keyBits(Canvas c, int code) {
		if (code >= 48 && code <= 57) {
			return 1 << code - 48;
		}
		if (code == 42 || code == 35) {
			return code == 42 ? 0x400 : 0x800;
		}
		if (code == -6 || code == -7) {
			return code == -6 ? 0x20000 : 0x40000;
		}
		try {
			switch (c.getGameAction(code)) {
				case UP: return 0x4000;
				case DOWN: return 0x8000;
				case LEFT: return 0x1000;
				case RIGHT: return 0x2000;
				case FIRE: return 0x10000;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Latched for the next tick and also held until release. Walking reads heldBits, so the leader
	 * keeps moving while a direction key stays down.
	 */
	protected void keyPressed(int code) {
		int bits = keyBits(this, code);
		synchronized (MainGameCanvas.class) {
			latchedBits |= bits;
			heldBits |= bits;
		}
	}

	protected void keyReleased(int code) {
		synchronized (MainGameCanvas.class) {
			heldBits &= ~keyBits(this, code);
		}
	}

	/**
	 * Repeats are latched apart from presses; only wasRepeated accepts them.
	 */
	protected void keyRepeated(int code) {
		synchronized (MainGameCanvas.class) {
			latchedRepeats |= keyBits(this, code);
		}
	}

	/** True when a key of the mask was pressed since the last tick; those bits are then cleared. */
	public static boolean wasPressed(int mask) {
		boolean hit = (pressedBits & mask) != 0;
		pressedBits &= ~mask;
		return hit;
	}

	/** Pressed or repeated since the last tick. */
	public static boolean wasRepeated(int mask) {
		boolean hit = ((pressedBits | repeatBits) & mask) != 0;
		pressedBits &= ~mask;
		repeatBits &= ~mask;
		return hit;
	}

	/**
	 * 196640 is 0x30020: the left soft key, FIRE or digit 5.
	 */
	public static boolean isConfirmed() {
		return wasPressed(196640);
	}

	public static void clearInput() {
		pressedBits = repeatBits = 0;
	}

	/**
	 * Each screen has its own setup: 11 decides showEffects from the PlayerStats stage, 7 restarts
	 * loading with a random help tip, and 15 or 10 pick the shop entries. Input is always cleared,
	 * so the key that caused the switch does not act on the new screen.
	 */
	public static void setScreen(int s) {
		screenState = s;
		if (s == 11) {
			showEffects = PlayerStats.stage == 1 || PlayerStats.stage == 4;
		} else if (s == 7) {
			loadStep = 0;
			loadTip = Strings.getHelpText(Bytes.randomRange(0, 20));
		} else if (s == 15 || s == 10) {
			keyCodes = s == 15 ? shopChoice : noChoice;
		}
		clearInput();
	}

	public static void setScreen(int s, boolean deferred) {
		if (deferred) {
			prepareScreen(s);
		} else {
			setScreen(s);
		}
	}

	/** The screen is switched at the start of the next tick. */
	public static void prepareScreen(int s) {
		nextScreen = s;
	}

	public static void refreshView() {
		clearInput();
	}

	private void update() {
		// Applied before the switch below, so the new screen already updates in this tick.
		if (nextScreen != -1) {
			int s = nextScreen;
			nextScreen = -1;
			setScreen(s);
		}
		if (nameTagTicks > 0) {
			nameTagTicks--;
		}
		switch (screenState) {
			// Boot runs once: it loads text and images, reads the save list, starts the title
			// music and moves to the title.
			case 0:
				ActorRegistry.loadTextData();
				ActorRegistry.loadImages();
				readSaves();
				ActorRegistry.playMusic((byte) 1);
				setScreen(1);
				break;
			case 1:
				updateTitle();
				break;
			case 7:
				updateLoading();
				break;
			case 9:
			case 18:
				updateScript();
				break;
			case 10:
				updateWalk();
				break;
			case 11:
				PlayerStats.update();
				break;
			case 12:
				battleScreen.update();
				break;
			case 13:
				quitToTitle();
				break;
			// Battle over: the battle screen is dropped, and the flags it used are reset before
			// control returns.
			case 14:
				battleScreen.releaseResources();
				battleScreen = null;
				encounterPending = false;
				showEffects = false;
				// The escape toast stays over the map; the reward dialog closes.
				boolean toast = UiPainter.toastVisible;
				clearDialog();
				UiPainter.toastVisible = toast;
				// A scripted battle returns to the script screen so the script goes on; a random
				// encounter returns to walking.
				if (scriptedBattle) {
					scriptedBattle = false;
					setScreen(9);
				} else {
					setScreen(10);
				}
				break;
			case 15:
				// 16388 is up or digit 2 and 33024 down or digit 8. With two entries, XOR with 1
				// flips between rows 0 and 1.
				if (wasPressed(16388 | 33024)) {
					selectedIndex ^= 1;
				} else if (wasPressed(196640)) {
					// Assigned directly rather than through setScreen(10), which would swap
					// keyCodes back to noChoice and clear input before PlayerStats.start(1) reads
					// the buy/sell choice.
					screenState = 10;
					PlayerStats.start(1);
				} else if (wasPressed(262144)) {
					selectedIndex = 0;
					setScreen(10);
				}
				break;
		}
	}

	public void paint(Graphics g) {
		UiPainter.resetClip(g);
		switch (screenState) {
			case 1:
				paintTitle(g);
				break;
			case 7:
				UiPainter.fillScreen(g, 0);
				UiPainter.drawText(g, "载入中...", 120, 150, 17, 0xffffff);
				UiPainter.drawText(g, loadTip, 120, 180, 17, 0xffff00);
				break;
			case 9:
			case 10:
			case 15:
			case 18:
				// Screen 18 blacks out the map but still draws the script layer and the dialog on
				// top.
				if (screenState == 18) {
					UiPainter.fillScreen(g, 0);
				} else {
					paintMap(g);
				}
				paintScriptLayer(g);
				if (screenState == 15) {
					UiPainter.fillRect(g, 70, 120, 100, 80, 16768908, 0);
					// The two entries are text ids looked up in ActorRegistry.shortTable; the
					// selected row takes the highlight colour.
					for (int i = 0; i < 2; i++) {
						UiPainter.drawText(g, ActorRegistry.shortTable[keyCodes[i]], 120, 145 + i * 30,
								selectedIndex == i ? 16776960 : 3085102, 3);
					}
				}
				UiPainter.drawDialog(g);
				break;
			case 11:
				PlayerStats.paint(g);
				break;
			case 12:
				battleScreen.paint(g);
				break;
			default:
				UiPainter.fillScreen(g, 0);
				break;
		}
		// The toast is drawn last, above every screen.
		UiPainter.drawToast(g);
	}

	protected void showNotify() {
		// Skipped on screen 0, because boot starts the title music itself.
		if (screenState != 0) {
			ActorRegistry.playMusic(ActorRegistry.musicId);
		}
	}

	protected void hideNotify() {
		ActorRegistry.stopMusic();
	}

	private static void updateTitle() {
		// While a toast shows, the title takes no input.
		if (UiPainter.toastVisible) {
			return;
		}
		if (titleMode == 1) {
			if (wasPressed(262144 | 196640)) {
				titleMode = 0;
			} else {
				scrollText();
			}
			return;
		}
		if (titleMode == 2) {
			if (wasPressed(262144)) {
				titleMode = 0;
			} else if (wasPressed(16388)) {
				// Wraps upward: with 3 saves at row 0, (0 + 3 - 1) % 3 gives 2. saveCount() is
				// above 0 here, since mode 2 opens only when saves exist.
				listOffset = (listOffset + saveCount() - 1) % saveCount();
			} else if (wasPressed(33024)) {
				listOffset = (listOffset + 1) % saveCount();
			} else if (wasPressed(196640)) {
				titleMode = 0;
				loadGame(listOffset);
			}
			return;
		}
		if (wasPressed(16388)) {
			titleIndex = (titleIndex + titleEntries.length - 1) % titleEntries.length;
		} else if (wasPressed(33024)) {
			titleIndex = (titleIndex + 1) % titleEntries.length;
		} else if (wasPressed(196640)) {
			switch (titleIndex) {
				case 0:
					newGame();
					break;
				case 1:
					if (saveCount() == 0) {
						UiPainter.showToast("没有存档", 14732264);
					} else {
						// The save list starts on row 0.
						titleMode = 2;
						listOffset = 0;
					}
					break;
				case 2:
				case 3:
					showText(titleIndex == 2 ? Strings.introTexts : Strings.creditsTexts);
					titleMode = 1;
					break;
				default:
					// The last entry quits the application.
					Midlet.instance.destroyApp(true);
					break;
			}
		}
	}

	private static void showText(String[] lines) {
		textLines = lines;
		// The number of top-line positions for a 6-line window: 10 lines give 5, offsets 0 to 4.
		// With fewer than 6 lines it is 0 or less, and scrollText never moves down.
		textScrollCount = lines.length - 6 + 1;
		listOffset = 0;
	}

	private static void scrollText() {
		// 16388 and 33024 are up/2 and down/8, so held keys scroll through their repeats.
		if (wasRepeated(16388) && listOffset > 0) {
			listOffset--;
		} else if (wasRepeated(33024) && listOffset < textScrollCount - 1) {
			listOffset++;
		}
	}

	private static void paintTitle(Graphics g) {
		UiPainter.fillScreen(g, 0);
		UiPainter.drawImage(g, ActorRegistry.titleImage, 0, 0, 0, 20);
		UiPainter.updateSparkles(g);
		if (titleMode == 1) {
			UiPainter.drawDialogFrame(g);
			for (int i = 0; i < 6 && i + listOffset < textLines.length; i++) {
				UiPainter.drawText(g, textLines[i + listOffset], 120, 88 + i * 24, 17, 0xffffff);
			}
			return;
		}
		if (titleMode == 2) {
			// The box grows 24 px per save, matching the 24 px row step of the labels.
			UiPainter.fillRect(g, 30, 100, 180, 40 + saveCount() * 24, 16768908, 0);
			for (int i = 0; i < saveCount(); i++) {
				// Row i shows the header that readSaves stored for world saveSlots[i].
				int[] info = saveInfo[saveSlots[i]];
				UiPainter.drawText(g, "地图 " + saveSlots[i] + "  等级 " + info[2] + "  灵石 " + info[3], 120,
						124 + i * 24, 17, listOffset == i ? 16776960 : 0);
			}
			return;
		}
		for (int i = 0; i < titleEntries.length; i++) {
			int y = 180 + i * 24;
			UiPainter.drawOutlinedText(g, titleEntries[i], 120, y, 17, titleIndex == i ? 16776960 : 0xffffff, 0);
			if (titleIndex == i) {
				// The arrow sits 4 px left of the centred entry: 120 less half its width, anchored
				// at its right edge.
				g.drawImage(ActorRegistry.arrowImage, 120 - Strings.font.stringWidth(titleEntries[i]) / 2 - 4, y + Strings.lineOffset, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Reads the enemy, scripted battle, bonus and sprite tables and sets up the stats. Both
	 * newGame and loadGame run it before initBattle.
	 */
	private static void loadTables() {
		BattleScreen.loadEnemyData("e");
		BattleScreen.loadScriptedData("g");
		BattleManager.loadBonusData("b");
		BattleManager.loadSpriteData("s");
		BattleManager.initStats();
	}

	/**
	 * startingNewGame is true only around initBattle and the starting bag. spawnX and spawnY are
	 * set to -1 instead of a saved position, and saveSlot 0 picks the first world.
	 */
	private static void newGame() {
		loadTables();
		MapData.reset();
		BattleManager.levels[0] = BattleManager.baseLevels[0];
		startingNewGame = true;
		loadingGame = false;
		BattleManager.initBattle();
		giveStartingBag();
		startingNewGame = false;
		BattleManager.spawnX = BattleManager.spawnY = -1;
		saveSlot = 0;
		setScreen(7);
	}

	/** A new game's bag holds a little of each kind (id, count pairs), one stored treasure and two learned recipes. */
	private static final short[] startingBag = {300, 2, 301, 1, 302, 6, 400, 1, 500, 1, 600, 2};

	private static void giveStartingBag() {
		for (int i = 0; i < startingBag.length; i += 2) {
			// Adds each id with the count that follows it in the pair.
			BattleManager.addItem(startingBag[i], startingBag[i + 1], BattleManager.itemSlots, 60);
		}
		// This call stores the treasure, and the two marks below set the learned recipes 0 and 1.
		MapData.addRecord(0, 0, 1);
		BattleManager.markSlotUsed(0);
		BattleManager.markSlotUsed(1);
	}

	/**
	 * Runs one load step per tick, so the loading screen repaints between the heavy steps. A
	 * scripted battle skips the steps and opens the battle at once.
	 */
	private void updateLoading() {
		if (scriptedBattle) {
			startBattle();
			return;
		}
		// Post-increment: step 0 runs on the first tick after setScreen(7), and step 5 on the
		// sixth.
		switch (loadStep++) {
			case 0:
				// Only when the previous world is still loaded, as in a move between worlds: it is
				// freed and the battle state rebuilt, keeping the learned recipes and the forged
				// item table.
				if (worldLoaded) {
					ActorRegistry.freeResources();
					short[][] learned = BattleManager.slotStates;
					// Forged treasures are new levels appended to the item table: keep them too.
					short[][] forged = MapData.itemTable;
					BattleManager.initBattle();
					BattleManager.slotStates = learned;
					MapData.itemTable = forged;
				}
				break;
			case 1:
				ActorRegistry.loadWorld();
				break;
			case 2:
				ActorRegistry.initFrames();
				break;
			case 3:
				ActorRegistry.loadMap();
				break;
			case 4:
				ActorRegistry.loadChapter();
				worldLoaded = true;
				break;
			default:
				// The final step: music for the world (saveSlot + 1), landing, then the script is
				// moved to its next block.
				ActorRegistry.stopMusic();
				ActorRegistry.playMusic((byte) (saveSlot + 1));
				flying = false;
				ScriptRunner.seekNextBlock(true);
				// Party placement and the switch to walking happen only while the screen is still
				// 7; any other screen already set stays.
				if (screenState == 7) {
					BattleManager.placeParty(true);
					setScreen(10);
				}
				ScriptRunner.execute();
				break;
		}
	}

	private void quitToTitle() {
		// Freeing the world also releases a battle still open.
		quitWorld();
		ScriptRunner.resetAnimationState();
		ScriptRunner.cancelEmote();
		ScriptRunner.unloadScript();
		slideImage = null;
		talkLines = choices = null;
		picture = null;
		ActorRegistry.stopMusic();
		ActorRegistry.playMusic((byte) 1);
		UiPainter.dialogVisible = false;
		titleMode = 0;
		setScreen(1);
	}

	private void startBattle() {
		// Each battle gets a new BattleScreen; screen 14 releases it and sets the field back to
		// null.
		battleScreen = new BattleScreen();
		battleScreen.enter();
		setScreen(12);
	}

	private static Actor leader() {
		// While flying the leader is frame sprite 0; on foot it is the sprite of the first member
		// in turn order.
		return ActorRegistry.frameSprites[flying ? 0 : BattleManager.turnOrder[0]];
	}

	private void updateWalk() {
		// While a toast, dialog or message shows, nothing moves. A message can be dismissed with
		// the confirm keys or digit 0 (bit 1).
		if (UiPainter.toastVisible || UiPainter.dialogVisible || ScriptRunner.messageVisible) {
			if (ScriptRunner.messageVisible && wasPressed(196640 | 1)) {
				ScriptRunner.messageVisible = false;
			}
			return;
		}
		Actor a = leader();
		int dir = -1;
		// Reads held keys so the leader walks for as long as a key stays down. The order gives
		// priority to up, then down, left and right, with digits 2, 8, 4 and 6 working too (4112
		// is left or 4, 8256 right or 6).
		if ((heldBits & 16388) != 0) {
			dir = 0;
		} else if ((heldBits & 33024) != 0) {
			dir = 1;
		} else if ((heldBits & 4112) != 0) {
			dir = 2;
		} else if ((heldBits & 8256) != 0) {
			dir = 3;
		}
		if (dir >= 0) {
			// The walk sequences are 4 to 7 and the fly sequences 8 to 11, each plus the heading,
			// so flying left gives 10.
			int anim = (flying ? 8 : 4) + dir;
			// The sequence restarts only on a change, so the walk cycle is not reset on every
			// tick.
			if (a.direction != dir || a.animation != anim) {
				a.direction = (byte) dir;
				a.setAnimation((byte) anim);
			}
			// A 24 px tile takes 6 ticks on foot (4 px per step) or 3 in flight (8 px).
			int step = flying ? 8 : 4;
			// stopAtObstacle stops the leader at a wall or a solid actor and says so; else the step is free.
			if (!TileCollisionResolver.stopAtObstacle(a, step)) {
				if (dir < 2) {
					a.moveY(dir == 0 ? -step : step);
				} else {
					a.moveX(dir == 2 ? -step : step);
				}
			}
			if (!flying) {
				TileCollisionResolver.checkEncounters(a);
			}
		} else if (a.animation >= 4 && (a.animation < 8 || !flying)) {
			// Standing still, or just landed: the standing animation of the facing.
			a.setAnimation(a.direction);
		}
		// The camera centres on the leader, 120 and 160 being half the screen; Camera clamps it to
		// the map.
		Camera.jumpTo(a.posX - 120, a.posY - 160);
		if (encounterPending) {
			// An encounter set during this tick opens the battle before any key is handled.
			startBattle();
			return;
		}
		if (stallItem >= 0) {
			ScriptRunner.startTriggerScript();
			stallItem = -1;
		}
		// 65568 is FIRE or digit 5 (talk). 131072 is the left soft key (stats), 262144 the right
		// soft key (shop choice); digits 1, 3 and 7 open PlayerStats modes 5, 6 and 7, and digit 9
		// takes off or lands.
		if (wasPressed(65568)) {
			byte id = actorInFront(a);
			if (id != -1) {
				ScriptRunner.runTalkScript(id);
			}
		} else if (wasPressed(131072)) {
			PlayerStats.start(0);
		} else if (wasPressed(262144)) {
			selectedIndex = 0;
			setScreen(15);
		} else if (wasPressed(2)) {
			PlayerStats.start(5);
		} else if (wasPressed(8)) {
			PlayerStats.start(6);
		} else if (wasPressed(128)) {
			PlayerStats.start(7);
		} else if (wasPressed(512)) {
			if (flying) {
				BattleManager.tryLand();
			} else {
				BattleManager.takeOff();
			}
		} else if (wasPressed(1) && ScriptRunner.messageId != 0) {
			ScriptRunner.messageVisible = true;
		}
		// The script runs on every walking tick, after the key handling.
		ScriptRunner.execute();
		// Started only if the script left the screen on walking, and cleared first, so it starts
		// once.
		if (screenState == 10 && pendingAction != 0) {
			int p = pendingAction;
			pendingAction = 0;
			PlayerStats.start(p);
		}
	}

	/** The id of the nearest visible actor within reach in front of the leader, or -1. */
	private static byte actorInFront(Actor a) {
		// The probe point is one tile ahead in the facing: left and right move x, up and down move
		// y.
		int x = a.posX + (a.direction == 2 ? -Camera.tile : a.direction == 3 ? Camera.tile : 0);
		int y = a.posY + (a.direction == 0 ? -Camera.tile : a.direction == 1 ? Camera.tile : 0);
		// Slot 0 is skipped. The scan returns the first visible actor, in slot order, whose
		// position is within 19 px of the probe on both axes.
		for (int i = 1; i < ActorRegistry.frameCount; i++) {
			Actor o = ActorRegistry.frameSprites[i];
			if (o != null && o != a && o.visible && Math.abs(o.posX - x) < 20 && Math.abs(o.posY - y) < 20) {
				return o.getId();
			}
		}
		return -1;
	}

	public static void applyActorTarget(int actorIndex, int code) {
		Actor o = ActorRegistry.frameSprites[actorIndex];
		// 64, 8 and 32 are the purchasable, canPushUp and canPushDown bits of Actor's flag byte.
		if (code == 64) {
			stallItem = o.itemId;
		} else if (code == 8 || code == 32) {
			// A push moves the actor one tile the way the leader walks (8 up, 32 down), onto open floor only.
			int dy = code == 8 ? -Camera.tile : Camera.tile;
			// The collision code of the tile one step beyond the actor. A push needs a negative
			// code other than -2, which tileAt returns outside the map.
			byte tile = Camera.tileAt(o.posX / Camera.tile, (o.posY + dy) / Camera.tile);
			// The leader must face the push and the actor must lie beyond it that way. For a push
			// up, dy is -24 and an actor above the leader has posY - leader posY below 0, so the
			// product is positive.
			if (leader().direction == (code == 8 ? 0 : 1) && (o.posY - leader().posY) * dy > 0 && tile < 0 && tile != -2) {
				o.moveY(dy);
			}
		}
	}

	public static void showActorName(int speakerId) {
		nameTag = ScriptRunner.nameTable[speakerId];
		nameTagTicks = 30;
	}

	public static void playSfx(int id) {
		if (ActorRegistry.musicVolume > 0) {
			try {
				// The note is 60 + id (60 is middle C), played for 80 ms at musicVolume * 12, so
				// volume 5 plays at 60. Volume 0 stays silent, and a failing tone is ignored.
				Manager.playTone(60 + id, 80, ActorRegistry.musicVolume * 12);
			} catch (Exception e) {
			}
		}
	}

	private static void paintMap(Graphics g) {
		Camera.draw(g);
		// Actors are sorted by key (sortKey follows posY), so an actor lower on screen is drawn
		// over one above it.
		Bytes.sortVisibleByKey(ActorRegistry.frameSlots);
		UiPainter.paintActors(g);
		UiPainter.updateEffects(g);
		if (nameTagTicks > 0 && nameTag != null) {
			UiPainter.drawOutlinedText(g, nameTag, 120, 100, 17, 16776960, 0);
		}
		if (screenState == 10) {
			// The soft key labels show only while walking, not during the script or the shop
			// choice.
			UiPainter.setSoftKeys(g, true, true);
		}
	}

	private static void updateScript() {
		// A shown toast or dialog freezes every script timer and move below, not just the input.
		if (UiPainter.toastVisible || UiPainter.dialogVisible) {
			return;
		}
		ScriptRunner.tickTimer();
		ScriptRunner.tickCameraMove();
		ScriptRunner.tickCameraShake();
		ScriptRunner.tickGroupMove();
		ScriptRunner.tickSpriteMove();
		ScriptRunner.tickSpriteWait();
		ScriptRunner.tickEmote();
		ScriptRunner.tickEvents();
		if (slideImage != null) {
			if (slideDelay > 0) {
				slideDelay--;
			} else if (slideOffset < slideImage.getHeight() - Camera.screenH) {
				slideOffset += 2;
			} else {
				slideFinished = true;
			}
		}
		if (flashTicks > 0) {
			flashTicks--;
		}
		// Input goes to one layer per tick, in priority: choices, then talk or a visual, then the
		// message, then a closed popup.
		if (choices != null) {
			if (wasPressed(16388)) {
				listCursor = (listCursor + choices.length - 1) % choices.length;
			} else if (wasPressed(33024)) {
				listCursor = (listCursor + 1) % choices.length;
			} else if (wasPressed(196640)) {
				// Choices are cleared before advance, so the script can show new ones at once.
				choices = null;
				ScriptRunner.advance();
			}
		} else if (talkLines != null || visualOpen) {
			if (isConfirmed()) {
				// Talk moves 3 lines per confirm and returns while lines remain: 7 lines show
				// pages at 0, 3 and 6, and the third confirm closes it.
				if (talkLines != null && (talkPage += 3) < talkLines.length) {
					return;
				}
				talkLines = null;
				picture = null;
				visualOpen = false;
				// Closing ends every visual overlay together, then resumes a script that waits.
				flashTicks = overlayColor = 0;
				iconId = -1;
				closePopup();
			}
		} else if (ScriptRunner.messageVisible && ScriptRunner.activeEvent <= 0) {
			if (isConfirmed()) {
				ScriptRunner.messageVisible = false;
				ScriptRunner.advance();
			}
		} else if (popupOpen) {
			// The guard at the top returns while the dialog shows, so reaching here means the
			// popup dialog has closed.
			popupOpen = false;
			closePopup();
		}
		ScriptRunner.execute();
	}

	/** A popup that stopped the script was confirmed: the script goes on. */
	private static void closePopup() {
		// Runs only for a popup that stopped the script; input is cleared so the closing key does
		// not act on the resumed script.
		if (resumeOnClose) {
			resumeOnClose = false;
			clearInput();
			ScriptRunner.advance();
		}
	}

	private static void paintScriptLayer(Graphics g) {
		// Layers are drawn in order (slide, tint, flash, picture, icon, message, talk, choices),
		// each over the ones before.
		if (slideImage != null) {
			UiPainter.drawImage(g, slideImage, 0, 0, -slideOffset, 20);
		}
		if (overlayColor != 0) {
			UiPainter.fillScreenTint(g, 0, 0, Camera.screenW, Camera.screenH, overlayColor, 136);
		}
		if (flashTicks > 0) {
			// Alternates between flashColor and white by the parity of the countdown.
			UiPainter.fillScreen(g, (flashTicks & 1) == 0 ? flashColor : 0xffffff);
		}
		if (picture != null) {
			UiPainter.drawImage(g, picture, 0, 120, 160, 3);
		}
		if (iconId >= 0 && MapData.tileSheet != null) {
			// Opcode 5 sub 2: a bag icon (6 of 20x20 per row of /h/00) and its count.
			UiPainter.fillRect(g, 80, 130, 80, 40, 16768908, 0);
			UiPainter.drawText(g, "x" + iconCount, 116, 142, 20, 0);
			// The cell is iconId % 6 across and iconId / 6 down: icon 8 is column 2, row 1.
			UiPainter.drawRegion(g, MapData.tileSheet, iconId % 6 * MapData.cellSize, iconId / 6 * MapData.cellSize, MapData.cellSize, MapData.cellSize, 0, 90, 140);
			UiPainter.resetClip(g);
		}
		if (ScriptRunner.messageVisible && ScriptRunner.messageId != 0 && ScriptRunner.stringTable != null) {
			StringBuffer sb = new StringBuffer(ScriptRunner.stringTable[ScriptRunner.messageId]);
			// The script's pending values follow the message text, one space before each.
			for (int i = 0; i < ScriptRunner.pendingValues.length; i++) {
				sb.append(' ').append(ScriptRunner.pendingValues[i]);
			}
			UiPainter.fillRect(g, 10, 10, 220, 40, 16768908, 0);
			UiPainter.drawText(g, sb.toString(), 120, 22, 17, 0);
		}
		if (talkLines != null) {
			UiPainter.fillRect(g, 4, 222, 232, 94, 16768908, 0);
			if (talkName != null) {
				UiPainter.drawOutlinedText(g, talkName, 12, 226, 20, 16776960, 0);
			}
			// Shows at most three lines, starting at talkPage.
			for (int i = 0; i < 3 && talkPage + i < talkLines.length; i++) {
				UiPainter.drawText(g, talkLines[talkPage + i], 12, 248 + i * Strings.lineSpacing, 20, 0);
			}
		}
		if (choices != null) {
			UiPainter.fillRect(g, 40, 100, 160, 30 + choices.length * 24, 16768908, 0);
			for (int i = 0; i < choices.length; i++) {
				UiPainter.drawText(g, choices[i], 120, 115 + i * 24, 17, listCursor == i ? 16776960 : 0);
			}
		}
	}

	public static void showDialog(String text, int speaker, int style) {
		// 216 px keeps the lines inside the box, which runs from x 4 to 236 with text starting at
		// 12.
		talkLines = wrap(text, 216);
		talkPage = 0;
		talkName = ScriptRunner.nameTable[speaker];
		clearInput();
	}

	/** Splits text into lines no wider than width pixels; '\n' breaks a line. */
	private static String[] wrap(String text, int width) {
		Vector lines = new Vector();
		Font f = Strings.font;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n' || f.substringWidth(text, start, i - start + 1) > width) {
				lines.addElement(text.substring(start, i));
				start = i < text.length() && text.charAt(i) == '\n' ? i + 1 : i;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	public static void showChoices(String[] messages) {
		choices = messages;
		listCursor = 0;
		clearInput();
	}

	public static void showAnimation(int actor, int anim, int count) {
		// Every actor with the matching id gets the animation and a star burst, not just the
		// first.
		for (int i = 0; i < ActorRegistry.frameCount; i++) {
			Actor a = ActorRegistry.frameSprites[i];
			if (a != null && a.getId() == actor) {
				a.setAnimation((byte) anim);
				UiPainter.showStarBurst(count, a);
			}
		}
		visualOpen = true;
	}

	public static void showPicture(int id) {
		picture = ActorRegistry.loadImage("/h/" + id);
		visualOpen = true;
	}

	public static void showIcon(int icon, int count) {
		iconId = icon;
		iconCount = count;
		visualOpen = true;
	}

	public static void playEffect(int count) {
		UiPainter.showStarBurst(count, leader());
		visualOpen = true;
	}

	public static void showOverlay(int r, int gr, int b) {
		// The low bit is forced on so that even black stays nonzero; 0 is what paintScriptLayer
		// takes as no overlay.
		overlayColor = (r & 255) << 16 | (gr & 255) << 8 | b & 255 | 1;
		visualOpen = true;
	}

	public static void showFlash(int color, int times, boolean white) {
		flashColor = white ? 0xffffff : color & 255;
		// Odd, so the flash starts and ends on white: times 3 gives 7 ticks.
		flashTicks = (times & 255) * 2 + 1;
		visualOpen = true;
	}

	public static void setFlag(int id) {
		storyFlags[id] = 1;
	}

	public static void clearFlag(int id) {
		storyFlags[id] = 0;
	}

	public static boolean isFlagSet(int id) {
		return storyFlags[id] != 0;
	}

	public static void enableEntry(int id) {
		// The id is masked to 0..255: id 70 sets bit 6 of word 1.
		flagsA[(id & 255) >> 6] |= 1L << (id & 63);
	}

	public static void disableEntry(int id) {
		flagsA[(id & 255) >> 6] &= ~(1L << (id & 63));
	}

	public static void addEntry(int id) {
		flagsB[(id & 255) >> 6] |= 1L << (id & 63);
	}

	public static void removeEntry(int id) {
		flagsB[(id & 255) >> 6] &= ~(1L << (id & 63));
	}

	public static void giveItem(int id, int count, boolean silent) {
		BattleManager.addItem(id, count, BattleManager.itemSlots, 60);
		// Items are compacted after each add.
		BattleManager.compactItemSlots();
		if (!silent) {
			UiPainter.showDialog("获得物品 x" + count, 16776960, "", 0xffffff);
			showPopup();
		}
	}

	public static void giveReward(int member, int exp) {
		// The member comes encoded as a negative number: -1 is member 0 and -2 member 1.
		int m = -member - 1;
		BattleManager.addExp(m, exp);
		showExpGain(m, exp);
	}

	public static void giveAmount(int kind, int amount) {
		// Kind 0 adds to BattleManager's funds; any other kind adds to PlayerStats.gold.
		if (kind == 0) {
			BattleManager.addFunds(amount);
			UiPainter.showDialog("灵石", 16776960, "+" + amount, 0xffffff);
		} else {
			PlayerStats.gold += amount;
			UiPainter.showDialog("灵气", 16776960, "+" + amount, 0xffffff);
		}
		showPopup();
	}

	public static void showExpGain(int member, int exp) {
		// Adds the experience only on the battle screen; elsewhere it only shows the popup.
		if (screenState == 12) {
			BattleManager.addExp(member, exp);
		}
		UiPainter.showDialog("获得经验", 16776960, "" + exp, 0xffffff);
		showPopup();
	}

	public static void showMoneyGain(int money) {
		BattleManager.addFunds(money);
		UiPainter.showDialog("灵石", 16776960, "+" + money, 0xffffff);
		showPopup();
	}

	public static void showLevelUp(int member, int level) {
		UiPainter.showDialog("升级", 16776960, "等级 " + level, 0xffffff);
		showPopup();
	}

	public static void showNewSkill(int member, int skill) {
		UiPainter.showDialog("新技能", 16776960, "" + skill, 0xffffff);
		showPopup();
	}

	public static void drawDialog(Graphics g) {
		UiPainter.drawDialog(g);
	}

	private static void showPopup() {
		// Remembers the tick so dialogReady can hold off the next step.
		dialogTick = ticks;
		popupOpen = true;
	}

	public static boolean dialogReady() {
		// Ready when no dialog shows, or 4 ticks (about 264 ms) after the popup, so a held key
		// cannot skip it at once.
		return !UiPainter.dialogVisible || ticks - dialogTick >= 4;
	}

	public static void clearDialog() {
		popupOpen = false;
		UiPainter.dialogVisible = false;
		UiPainter.toastVisible = false;
		clearInput();
	}

	public static int saveCount() {
		// Counts the leading stores that are set; readSaves fills the rows without gaps.
		int n = 0;
		while (n < saveSlots.length && saveStores[n] != null) {
			n++;
		}
		return n;
	}

	/** Writes the game into the record store of that name; true when it worked. */
	public static boolean saveGame(String store) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Actor a = leader();
			out.writeByte(saveSlot);
			out.writeShort(a.posX);
			out.writeShort(a.posY);
			out.writeByte(a.direction);
			out.writeByte(BattleManager.getLevel());
			out.writeInt(BattleManager.getFunds());
			out.writeInt(BattleManager.exps[0]);
			out.writeByte(ActorRegistry.musicVolume);
			writeShorts(out, BattleManager.itemSlots);
			// Each equipment row goes out as a one-row table, which loadGame unwraps with [0].
			for (int i = 0; i < BattleManager.equipment[0].length; i++) {
				writeShorts(out, new short[][]{BattleManager.equipment[0][i]});
			}
			writeShorts(out, BattleManager.slotStates);
			writeShorts(out, BattleManager.currentStats);
			out.writeShort(PlayerStats.gold);
			out.writeInt(PlayerStats.maxHpBonus);
			out.writeInt(PlayerStats.maxMpBonus);
			for (int i = 0; i < PlayerStats.actionCounts.length; i++) {
				out.writeInt(PlayerStats.actionCounts[i]);
			}
			out.writeInt(PlayerStats.listCount);
			writeShorts(out, MapData.tileGrid);
			out.writeShort(MapData.gridCapacity);
			writeShorts(out, MapData.recordTable);
			out.writeByte(MapData.recordCount);
			out.write(BattleManager.turnOrder);
			out.writeByte(BattleManager.lastTurnIndex);
			out.writeShort(ScriptRunner.levelCap);
			out.writeInt(ScriptRunner.messageId);
			out.write(storyFlags);
			for (int i = 0; i < 20; i++) {
				out.writeLong(flagsA[i]);
				out.writeLong(flagsB[i]);
				out.writeLong(flagsC[i]);
			}
			out.writeLong(flagsD);
			out.writeBoolean(autoSkillUsed);
			writeShorts(out, MapData.itemTable);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(store, true);
			// In a record store the first record gets id 1, so a new store adds it and later saves
			// overwrite record 1, the one readRecord reads.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
			// Refreshes the title's save list with this save's head.
			readSaves();
			return true;
		} catch (Exception e) {
			// Any failure returns false without a message; the caller decides what to show.
			return false;
		}
	}

	/**
	 * Writes the row count, then each row's length and values: {{1,2},{3}} gives 2, 2, 1, 2, 1, 3.
	 * Every row must be non-null.
	 */
	private static void writeShorts(DataOutputStream out, short[][] rows) throws java.io.IOException {
		out.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++) {
			out.writeShort(rows[i].length);
			for (int j = 0; j < rows[i].length; j++) {
				out.writeShort(rows[i][j]);
			}
		}
	}

	/**
	 * Mirrors writeShorts: the rows come back with their saved lengths.
	 */
	private static short[][] readShorts(DataInputStream in) throws java.io.IOException {
		short[][] rows = new short[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new short[in.readShort()];
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = in.readShort();
			}
		}
		return rows;
	}

	private static byte[] readRecord(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	/** Lists the saves: saveSlots[row] is a saved world; saveInfo[world] = {x, y, level, money, row or -1}. */
	private static void readSaves() {
		for (int i = 0; i < saveInfo.length; i++) {
			saveInfo[i][4] = -1;
			saveStores[i] = null;
		}
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0, n = 0; stores != null && i < stores.length && n < saveSlots.length; i++) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(stores[i])));
				// The world byte indexes saveInfo, so a value outside 0 to 7 throws and the store
				// is skipped.
				int[] info = saveInfo[saveSlots[n] = in.readByte()];
				info[0] = in.readShort();
				info[1] = in.readShort();
				// Skips the heading byte.
				in.readByte();
				info[2] = in.readByte();
				info[3] = in.readInt();
				// Listed only once its head has read, so a broken store is no save.
				saveStores[n] = stores[i];
				info[4] = n++;
			} catch (Exception e) {
			}
		}
	}

	public static void loadGame(int row) {
		// A row outside the list is ignored.
		if (row < 0 || row >= saveCount()) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(saveStores[row])));
			// The loaded world goes first: freeing it also drops the item tables that initBattle reads in below.
			Midlet.gameScreen.quitWorld();
			loadTables();
			MapData.reset();
			saveSlot = in.readByte();
			BattleManager.spawnX = in.readShort();
			BattleManager.spawnY = in.readShort();
			BattleManager.spawnDirection = in.readByte();
			// The saved level, bonuses and equipment are set before initBattle, which recomputes
			// the stats from them.
			BattleManager.levels[0] = in.readByte();
			BattleManager.setFunds(in.readInt());
			BattleManager.exps[0] = in.readInt();
			ActorRegistry.musicVolume = in.readByte();
			BattleManager.itemSlots = readShorts(in);
			for (int i = 0; i < BattleManager.equipment[0].length; i++) {
				BattleManager.equipment[0][i] = readShorts(in)[0];
			}
			short[][] learned = readShorts(in);
			BattleManager.currentStats = readShorts(in);
			PlayerStats.gold = in.readShort();
			PlayerStats.maxHpBonus = in.readInt();
			PlayerStats.maxMpBonus = in.readInt();
			for (int i = 0; i < PlayerStats.actionCounts.length; i++) {
				PlayerStats.actionCounts[i] = in.readInt();
			}
			PlayerStats.listCount = in.readInt();
			MapData.tileGrid = readShorts(in);
			MapData.gridCapacity = in.readShort();
			MapData.recordTable = readShorts(in);
			MapData.recordCount = in.readByte();
			// readFully fills the existing arrays, so their lengths must equal the saved ones.
			in.readFully(BattleManager.turnOrder);
			BattleManager.lastTurnIndex = in.readByte();
			ScriptRunner.levelCap = in.readShort();
			ScriptRunner.messageId = in.readInt();
			in.readFully(storyFlags);
			for (int i = 0; i < 20; i++) {
				flagsA[i] = in.readLong();
				flagsB[i] = in.readLong();
				flagsC[i] = in.readLong();
			}
			flagsD = in.readLong();
			autoSkillUsed = in.readBoolean();
			short[][] forged = readShorts(in);
			// The stats are recomputed from the level, the bonuses and the equipment read above;
			// loading the battle data renews the recipe states, so the saved ones go back after.
			startingNewGame = false;
			// loadingGame is true only while initBattle runs.
			loadingGame = true;
			BattleManager.initBattle();
			loadingGame = false;
			BattleManager.slotStates = learned;
			// Forged treasures are levels appended to the item table, so the saved table goes back too.
			MapData.itemTable = forged;
			// The loading screen builds the saved world; the spawn fields carry the saved
			// position.
			setScreen(7);
		} catch (Exception e) {
			// Any read failure shows a toast and leaves the title screen on.
			UiPainter.showToast("读取失败", 14732264);
		}
	}

	/** Drops the loaded world so that the next loading screen starts clean. */
	private void quitWorld() {
		// The flight and battle flags are cleared even when no world was loaded.
		if (worldLoaded) {
			ActorRegistry.freeResources();
			worldLoaded = false;
		}
		flying = scriptedBattle = encounterPending = false;
	}

	/** Asks the billing service for product code; the code's own handlers run only when paid. */
	public static void sendSms(int code, boolean ask) {
		// Nothing below runs unless the purchase succeeds. Only the four codes listed have
		// handlers here.
		if (!Billing.purchase(code)) {
			return;
		}
		switch (code) {
			case -2:
				// Codes -2 and -7 act on the open battle screen, so they need a battle in
				// progress.
				Midlet.gameScreen.battleScreen.restoreAfterBattle();
				break;
			case -7:
				Midlet.gameScreen.battleScreen.startFinalStrike();
				break;
			case -6:
				BattleManager.addFunds(1000);
				break;
			case -12:
				PlayerStats.gold += 1000;
				break;
		}
	}
}
